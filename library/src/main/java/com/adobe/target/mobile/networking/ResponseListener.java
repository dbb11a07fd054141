package com.adobe.target.mobile.networking;

import com.adobe.target.mobile.util.ContextDataKeys;
import com.adobe.target.mobile.networking.model.TargetResponse;

/**
 * Returns the target server response ({@link TargetResponse}) as well as a
 * {@link ContextDataKeys.StaleAction} to indicate how offers should be applied.
 */

public interface ResponseListener {
    /**
     * Returns the Target response.
     * @param targetResponse member of {@link TargetResponse}
     * @param applyOfferEnum member of {@link ContextDataKeys.StaleAction} an enum indicating how the offers should be applied.
     */
    void onResult(TargetResponse targetResponse, ContextDataKeys.StaleAction applyOfferEnum);
}
