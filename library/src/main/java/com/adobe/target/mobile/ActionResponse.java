/*
 * Builds an ActionResponse from one parsed JSON object of a Target response. fromJson reads the
 * type, event token, offer list and response tokens, and the getters and setters expose them. Each
 * offer is parsed through Offer.parse with the same JsonModel adapter. A key missing from the JSON
 * leaves its field null, while a key that is present but empty gives an empty list or map.
 */
package com.adobe.target.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a representation of a response/mbox content along with its
 * event token.
 * Each action content(offer) in the offers content array is stored
 * here.
 */
class ActionResponse {
    /**
     * Null when the JSON has no "eventToken" string.
     */
    private String eventToken;
    //Type of the response whether actions or json response
    private OfferConstants.ContentType type;
    //All offers in response
    private List<Offer> content;
    //All tokens in the response
    private Map<String, Object> responseTokens;

    List<Offer> getContent() {
        return content;
    }

    void setContent(List<Offer> content) {
        this.content = content;
    }

    String getEventToken() {
        return eventToken;
    }

    void setEventToken(String eventToken) {
        this.eventToken = eventToken;
    }

    OfferConstants.ContentType getType() {
        return type;
    }

    void setType(OfferConstants.ContentType type) {
        this.type = type;
    }

    void setResponseTokens(Map<String, Object> responseTokens) {
        this.responseTokens = responseTokens;
    }

    /**
     * Returns null for an empty object or a null adapter, so callers must check the result before
     * using it.
     */
    static ActionResponse fromJson(JsonModel.JsonObject jsonObject, JsonModel jsonAdapter) {
        if (TargetUtils.isEmptyObject(jsonObject) || null == jsonAdapter) {
            return null;
        }

        ActionResponse actionResponse = new ActionResponse();

        // Only the two known type strings map to an enum constant; any other string stores a null
        // type, the same as a missing key.
        String type = jsonObject.optString("type", null);
        if (type != null) {
            OfferConstants.ContentType contentType = null;
            if (type.equals(OfferConstants.ContentType.ACTIONS.getValue())) {
                contentType = OfferConstants.ContentType.ACTIONS;
            } else if (type.equals(OfferConstants.ContentType.JSON.getValue())) {
                contentType = OfferConstants.ContentType.JSON;
            }
            actionResponse.setType(contentType);
        }

        actionResponse
                .setEventToken(jsonObject.optString("eventToken", null));

        // Testing the raw value first keeps content null when the key is absent and gives an empty
        // list when "content" is an empty array.
        if (jsonObject.optRaw("content") != null) {
            JsonModel.JsonArray offersJsonArray = jsonObject.optArray("content");
            List<Offer> offers = new ArrayList<>();
            if (!TargetUtils.isEmptyArray(offersJsonArray)) {
                for (int i = 0; i < offersJsonArray.length(); i++) {
                    Offer offer = Offer.parse(offersJsonArray.getObject(i),
                            jsonAdapter);
                    offers.add(offer);
                }
            }

            actionResponse.setContent(offers);
        }

        // Tokens are copied key by key into a new HashMap, so the map is not tied to the JSON
        // object; an absent key leaves responseTokens null.
        if (jsonObject.optRaw("responseTokens") != null) {
            JsonModel.JsonObject tokensResponse =
                    jsonObject.optObject("responseTokens");
            Map<String, Object> tokens = new HashMap<>();

            if (!TargetUtils.isEmptyObject(tokensResponse)) {
                Iterator<String> iterator = tokensResponse.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    tokens.put(key, tokensResponse.get(key));
                }
            }

            actionResponse.setResponseTokens(tokens);
        }

        return actionResponse;
    }
}
