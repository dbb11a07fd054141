/*
 * Groups the enums used to name JSON keys, URL schemes and HTTP verbs. Code elsewhere uses each
 * constant's name() directly, so renaming a constant changes what goes over the wire.
 * AuthenticationState also maps an integer to a state.
 */
package com.adobe.target.mobile.networking;

import java.util.Arrays;
import java.util.List;

public interface TargetTypes {

    /**
     * The names are lowercase and contain underscores because name() is written out verbatim as a
     * JSON key or URL scheme.
     */
    enum ParameterName {
        client,
        tntId,
        thirdPartyId,
        marketingCloudVisitorId,
        id,
        view,
        views,
        parameters,
        profileParameters,
        product,
        order,
        events,
        type,
        token,
        tokens,
        timestamp,
        notifications,
        customerIds,
        context,
        channel,
        mobilePlatform,
        platformType,
        deviceName,
        deviceType,
        application,
        screen,
        width,
        height,
        colorDepth,
        orientation,
        window,
        geo,
        latitude,
        longitude,
        timeOffsetInMinutes,
        environmentId,
        property,
        prefetch,
        qaMode,
        https,
        http,
        name,
        version,
        notifiedRequestId,
        userAgent,
        logging,
        trackingServer,
        analytics,
        payload,
        audienceManager,
        experienceCloud,
        sessionId,
        locationHint,
        blob,
        integrationCode,
        authenticatedState,
        id_type,
        authentication_state;
    }

    /**
     * ViewMetric.isClickTrack compares its type string with the name of click.
     */
    enum MetricType
    {
        display,
        click
    }

    /**
     * name() becomes the request method, and POST and PUT are the verbs that send a body.
     */
    enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE;
    }

    enum ActionType {
        display,
        click
    }

    enum AuthenticationState {
        unknown,
        authenticated,
        logged_out;

        /**
         * Holds exactly the ordinals of the three constants, so adding a constant needs a matching
         * entry here.
         */
        private static List<Integer> validValues = Arrays.asList(0, 1, 2);

        /**
         * Safely retrieves the enum based on converted the enum level to an int
         * @param enumLevel Used to retrieve the element from the enumeration
         * @return Returns the AuthenticationState. If the enumLevel is an invalid index, unknown will be returned
         */
        public static AuthenticationState fromValue(int enumLevel) {
            // For example, fromValue(1) returns authenticated, while 5 or -1 returns unknown, as
            // does 0.
            if (!validValues.contains(enumLevel)) {
                return unknown;
            }
            return AuthenticationState.values()[enumLevel];
        }
    }
}
