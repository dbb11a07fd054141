/*
 * Converts Target parameters between TargetParameters objects, JSON objects and plain maps, and
 * merges several parameter sets into one. buildGlobalParameters collects the stored global,
 * request, lifecycle and property parameters in a fixed order, and mergeParameters folds them so
 * later sets win. The JSON helpers read and write the same parameters, profile parameters, product
 * and order keys. The string parsers turn response JSON into maps and Mbox lists. Every method is
 * static and keeps no state, and depending on the method a failure is logged and gives null, an
 * empty result or a partly filled one.
 */
package com.adobe.target.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for converting TargetParameters to and from JSON and map based formats
 */
class TargetParameterMapper {
    /**
     * Copies the parameters, profile parameters, product and order found in {@code eventData} into {@code targetObject}
     *
     * @param targetObject  the {@link JsonModel.JsonObject} that receives the values
     * @param eventData     the {@link JsonModel.JsonObject} to read the values from
     * @param parentFactory the {@link JsonModel} used to create an empty parameters object
     * @return {@code targetObject}
     */
    static JsonModel.JsonObject mergeParametersJson(final JsonModel.JsonObject targetObject, final JsonModel.JsonObject eventData, final JsonModel parentFactory) {

        // When eventData is empty or there is no factory, targetObject is returned unchanged.
        // Otherwise the parameters key is always written, as an empty object if the event has
        // none, while profile parameters, product and order are copied only when non-empty.
        if (!TargetUtils.isEmptyObject(eventData) && parentFactory != null) {
            final JsonModel.JsonObject targetParameters = eventData.optJsonObject(EventTypes.Scheme.PARAMETERS.getValue());

            if (TargetUtils.isEmptyObject(targetParameters)) {
                targetObject.put(EventTypes.Scheme.PARAMETERS.getValue(), parentFactory.parseObject("{}"));
            } else {
                targetObject.put(EventTypes.Scheme.PARAMETERS.getValue(), targetParameters);
            }

            // When the event has no entry for one of these keys, any value targetObject already
            // holds under that key is kept.
            final JsonModel.JsonObject profileParameters = eventData.optJsonObject(EventTypes.Scheme.PROFILE_PARAMETERS.getValue());

            if (!TargetUtils.isEmptyObject(profileParameters)) {
                targetObject.put(EventTypes.Scheme.PROFILE_PARAMETERS.getValue(), profileParameters);
            }

            final JsonModel.JsonObject product = eventData.optJsonObject(EventTypes.Scheme.PRODUCT.getValue());
            if (!TargetUtils.isEmptyObject(product)) {
                targetObject.put(EventTypes.Scheme.PRODUCT.getValue(), product);
            }

            final JsonModel.JsonObject order = eventData.optJsonObject(EventTypes.Scheme.ORDER.getValue());
            if (!TargetUtils.isEmptyObject(order)) {
                targetObject.put(EventTypes.Scheme.ORDER.getValue(), order);
            }
        }

        return targetObject;
    }
    /**
     * Gathers the parameter sets in a fixed order: global request params, request params,
     * lifecycle context data, then the property token. mergeParameters then lets a later set
     * override an earlier one, so global {page: home} and request {page: cart} merge to {page:
     * cart}.
     */
    static TargetParameters buildGlobalParameters(final AuthoringConfig config, final boolean hasTargetProperty) {
        final List<TargetParameters> arrTargetParameter = new ArrayList<>();

        // Populate already set global parameters
        arrTargetParameter.add(config.getRequestParamsGlobal());
        arrTargetParameter.add(config.getRequestParams());

        try {
            // Lifecycle data becomes plain parameters. If the builder throws, this set is skipped
            // and the merge goes on without it.
            final TargetParameters lifecycleParameters = new TargetParameters.Builder(config.getLifeCycleContextData()).build();
            arrTargetParameter.add(lifecycleParameters);
        } catch (TargetException e) {
            Logger.debug(TargetConstants.TAG, "Unable to generate LifecycleParams" + e);
        }

        // Populate global property if its already not internally set
        if (!hasTargetProperty) {
            // Added only when the caller has not set a property itself. With no configured
            // property the map is empty and adds nothing.
            final TargetParameters propertyParameter = new TargetParameters.Builder(getPropertyParameters(config)).build();
            arrTargetParameter.add(propertyParameter);
        }

        return mergeParameters(arrTargetParameter);
    }

    /**
     * In both maps, later entries overwrite earlier keys. The product and order are those of the
     * last set that has one. Null entries are skipped, and a null list gives empty parameters.
     */
    private static TargetParameters mergeParameters(final List<TargetParameters> targetParameters) {
        final TargetParameters.Builder globalParameters = new TargetParameters.Builder();
        final Map<String, String> parameters = new HashMap<>();
        final Map<String, String> profileParameters = new HashMap<>();
        TargetProduct product = null;
        TargetOrder order = null;

        if (targetParameters == null) {
            return globalParameters.build();
        }

        for (TargetParameters targetParameter : targetParameters) {
            if (targetParameter == null) {
                continue;
            }

            // Each map is merged in its own try, so a failure in one still lets that set's profile
            // parameters, product and order through.
            try {
                // Populate the parameters
                if (targetParameter.getParameters() != null && targetParameter.getParameters().size() > 0) {
                    parameters.putAll(targetParameter.getParameters());
                }

            } catch (Exception e) {
                Logger.debug(TargetConstants.TAG, "Failed to merge parameters");
            }

            try {
                // Populate the profile parameters
                if (targetParameter.getProfileParameters() != null && targetParameter.getProfileParameters().size() > 0) {
                    profileParameters.putAll(targetParameter.getProfileParameters());
                }
            } catch (Exception e) {
                Logger.error(TargetConstants.TAG, "Failed to merge profile parameters");
            }

            // Product and order are replaced whole, not merged field by field.
            if (targetParameter.getProduct() != null) {
                product = targetParameter.getProduct();
            }

            if (targetParameter.getOrder() != null) {
                order = targetParameter.getOrder();
            }
        } // END LOOP

        return globalParameters
                .parameters(parameters)
                .profileParameters(profileParameters)
                .product(product)
                .order(order)
                .build();
    }

    /**
     * Returns global mbox parameters for target property
     *
     * @return {@link HashMap<String, String>} of global mbox parameters
     */
    private static Map<String, String> getPropertyParameters(final AuthoringConfig config) {
        // Holds at most one entry, the configured property token, and is empty when that token is
        // null or empty.
        final Map<String, String> propertyToken = new HashMap<>();

        if (!TargetUtils.isNullOrEmpty(config.getTargetAtProperty())) {
            propertyToken.put(EventTypes.Scheme.AT_PROPERTY.getValue(), config.getTargetAtProperty());
        }

        return propertyToken;
    }

    /**
     * Converts the {@code TargetOrder} to a {@code Map<String, Object>} representation
     *
     * @return {@code Map<String, Object>} representation of this {@code TargetOrder}
     */
    static Map<String, Object> orderToMap(final TargetOrder targetOrder) {
        // A null order, or one without an id, gives an empty map; otherwise the id is always
        // present.
        final Map<String, Object> orderJson = new HashMap<>();

        if (targetOrder == null || targetOrder.getId() == null) {
            return orderJson;
        }

        orderJson.put(EventTypes.Scheme.ID.getValue(), targetOrder.getId());

        // A total of exactly 0.0 is left out, so an order with a zero total looks the same as one
        // with no total.
        if (targetOrder.getTotal() != 0.0) {
            orderJson.put(EventTypes.Scheme.TOTAL.getValue(), targetOrder.getTotal());
        }

        // Null ids are dropped, so ["a", null, "b"] is stored as ["a", "b"].
        if (targetOrder.getPurchasedProductIds() != null) {
            final List<String> nonNullPurchasedProductIds = new ArrayList<>();
            for (String purchasedProductId : targetOrder.getPurchasedProductIds()) {
                if (purchasedProductId != null) {
                    nonNullPurchasedProductIds.add(purchasedProductId);
                }
            }

            orderJson.put(EventTypes.Scheme.PURCHASED_PRODUCT_IDS.getValue(), nonNullPurchasedProductIds);
        }
        return orderJson;
    }

    /**
     * Converts the {@code TargetProduct} to a {@code Map<String, String>} representation
     *
     * @return {@code Map<String, String>} representation of this {@code TargetProduct}
     */
    static Map<String, String> productToMap(final TargetProduct targetProduct) {
        // Gives an empty map unless the product has an id. The category id is stored even when it
        // is null.
        final Map<String, String> productJsonMap = new HashMap<>();

        if (targetProduct == null || targetProduct.getId() == null) {
            return productJsonMap;
        }

        productJsonMap.put(EventTypes.Scheme.ID.getValue(), targetProduct.getId());
        productJsonMap.put(EventTypes.Scheme.CATEGORY_ID.getValue(), targetProduct.getCategoryId());

        return productJsonMap;

    }

    /**
     * Converts the {@code jsonDataString} to a {@code Map<String, Object>} representation
     *
     * @return {@code Map<String, Object>} representation of the {@code jsonDataString}
     */
    static Map<String, Object> jsonStringToMap(final String jsonDataString, final JsonModel resultFactory) {
        // A missing factory gives an empty map, but a missing required field or a parse error
        // gives null.
        final Map<String, Object> data = new HashMap<>();
        if (resultFactory == null) {
            return data;
        }

        JsonModel.JsonObject json = null;

        try {
            json = resultFactory.parseObject(jsonDataString);

            // If any of id, tokens, type or timestamp is missing, return null
            if (json.opt(EventTypes.Scheme.ID.getValue()) == null ||
                    json.opt(EventTypes.Scheme.TOKENS.getValue()) == null ||
                    json.opt(EventTypes.Scheme.TYPE.getValue()) == null ||
                    json.opt(EventTypes.Scheme.TIMESTAMP.getValue()) == null) {
                return null;
            }

            // These response keys differ from the JSON keys they hold: the view object is stored
            // as view parameters, and parameters as mbox parameters.
            data.put(TargetKeys.ResponseKey.ID.getValue(), json.getString(EventTypes.Scheme.ID.getValue()));
            data.put(TargetKeys.ResponseKey.TIMESTAMP.getValue(), json.getLong(EventTypes.Scheme.TIMESTAMP.getValue()));
            data.put(TargetKeys.ResponseKey.TYPE.getValue(), json.getString(EventTypes.Scheme.TYPE.getValue()));

            // Tokens are required by the check above, but view is read with optJsonObject and may
            // be absent.
            data.put(TargetKeys.ResponseKey.VIEW_PARAMETERS.getValue(), resultFactory.toMap(json.optJsonObject(EventTypes.Scheme.VIEW.getValue())));
            data.put(TargetKeys.ResponseKey.TOKENS.getValue(), resultFactory.toList(json.getJsonArray(EventTypes.Scheme.TOKENS.getValue())));

            if (json.opt(EventTypes.Scheme.PROFILE_PARAMETERS.getValue())!= null) {
                data.put(TargetKeys.ResponseKey.PROFILE_PARAMETERS.getValue(), resultFactory.toMap(json.optJsonObject(EventTypes.Scheme.PROFILE_PARAMETERS.getValue())));
            }

            if (json.opt(EventTypes.Scheme.PARAMETERS.getValue())!= null) {
                data.put(TargetKeys.ResponseKey.MBOX_PARAMETERS.getValue(), resultFactory.toMap(json.optJsonObject(EventTypes.Scheme.PARAMETERS.getValue())));
            }

            // Order and product go through the helpers below, which keep only the id, total,
            // purchased ids and category id fields.
            if (json.opt(EventTypes.Scheme.ORDER.getValue())!= null) {
                data.put(TargetKeys.ResponseKey.ORDER_PARAMETERS.getValue(), orderJsonToMap(json.optJsonObject(EventTypes.Scheme.ORDER.getValue()), resultFactory));
            }

            if (json.opt(EventTypes.Scheme.PRODUCT.getValue())!= null) {
                data.put(TargetKeys.ResponseKey.PRODUCT_PARAMETERS.getValue(), productJsonToMap(json.optJsonObject(EventTypes.Scheme.PRODUCT.getValue())));
            }

        } catch (TargetException ex) {
            Logger.error("Cannot convert string to json with error: " + ex);
            return null;
        }

        return data;
    }

    /**
     * Converts the {@code jsonObject} to a {@code Map<String, Object>} representation
     *
     * @return {@code Map<String, Object>} representation of this {@code TargetOrder}
     */
    private static Map<String, Object> orderJsonToMap(final JsonModel.JsonObject jsonObject, final JsonModel resultObjectFactory) {
        // Gives an empty map when the object is empty or there is no factory. Otherwise id, total
        // and purchased ids are each copied only when present.
        final Map<String, Object> orderJsonMap = new HashMap<>();

        if (!TargetUtils.isEmptyObject(jsonObject) && resultObjectFactory != null) {
            if (jsonObject != null) {
                if (jsonObject.opt(EventTypes.Scheme.ID.getValue()) != null) {
                    orderJsonMap.put(EventTypes.Scheme.ID.getValue(), jsonObject.getString(EventTypes.Scheme.ID.getValue()));
                }

                if (jsonObject.opt(EventTypes.Scheme.TOTAL.getValue()) != null) {
                    orderJsonMap.put(EventTypes.Scheme.TOTAL.getValue(), jsonObject.getDouble(EventTypes.Scheme.TOTAL.getValue()));
                }

                if (jsonObject.opt(EventTypes.Scheme.PURCHASED_PRODUCT_IDS.getValue()) != null) {
                    orderJsonMap.put(EventTypes.Scheme.PURCHASED_PRODUCT_IDS.getValue(),
                            resultObjectFactory.toList(jsonObject.getJsonArray(EventTypes.Scheme.PURCHASED_PRODUCT_IDS.getValue())));
                }
            }
        }
        return orderJsonMap;
    }

    /**
     * Converts the {@code jsonObject} to a {@code Map<String, Object>} representation
     *
     * @return {@code Map<String, Object>} representation of this {@code TargetProduct}
     */
    private static Map<String, Object> productJsonToMap(final JsonModel.JsonObject jsonObject) {
        // Copies id and category id as strings, each only when present; a null object gives an
        // empty map.
        final Map<String, Object> productJsonMap = new HashMap<>();
        if (jsonObject != null) {
            if (jsonObject.opt(EventTypes.Scheme.ID.getValue()) != null) {
                productJsonMap.put(EventTypes.Scheme.ID.getValue(), jsonObject.getString(EventTypes.Scheme.ID.getValue()));
            }

            if (jsonObject.opt(EventTypes.Scheme.CATEGORY_ID.getValue()) != null) {
                productJsonMap.put(EventTypes.Scheme.CATEGORY_ID.getValue(), jsonObject.getString(EventTypes.Scheme.CATEGORY_ID.getValue()));
            }
        }
        return productJsonMap;
    }

    /**
     * Convert the {@code TargetParameters} object to {@code JsonObject}
     *
     * @return {@code JsonObject} representation of this {@code TargetParameters}
     */
    static JsonModel.JsonObject parametersToJson(final TargetParameters targetParameters, final JsonModel resultObjectFactory) {
        // A null input gives null. All four keys are written, and a product or order without an id
        // is converted from an empty map. If a step throws, the object is returned holding only
        // the keys written so far.
        if (targetParameters == null || resultObjectFactory == null) {
            return null;
        }

        final JsonModel.JsonObject jsonObject = resultObjectFactory.parseObject("{}");

        try {

            jsonObject.put(EventTypes.Scheme.PARAMETERS.getValue(), resultObjectFactory.fromMap(targetParameters.getParameters()));
            jsonObject.put(EventTypes.Scheme.PROFILE_PARAMETERS.getValue(),
                    resultObjectFactory.fromMap(targetParameters.getProfileParameters()));
            jsonObject.put(EventTypes.Scheme.PRODUCT.getValue(),
                    resultObjectFactory.fromMap(productToMap(targetParameters.getProduct())));
            jsonObject.put(EventTypes.Scheme.ORDER.getValue(), resultObjectFactory.fromMap(orderToMap(targetParameters.getOrder())));

        } catch (TargetException e) {
            Logger.debug(TargetConstants.TAG, "Error in generating TargetParameters Json Object" + e);
        }

        return jsonObject;
    }

    /**
     * Convert the {@code jsonObject} to {@code TargetParameters}
     *
     * @return {@code TargetParameters} representation of this {@code JsonObject}
     */
    static TargetParameters jsonToParameters(final JsonModel.JsonObject jsonObject, final JsonModel resultFactory) {
        // An empty object or a missing factory gives null. If a failure happens part way, the
        // builder still returns the parts read so far.
        final TargetParameters.Builder targetParametersBuilder = new TargetParameters.Builder();

        if (TargetUtils.isEmptyObject(jsonObject) || resultFactory == null) {
            return null;
        }

        try {
            final JsonModel.JsonObject parameters = jsonObject.optJsonObject(EventTypes.Scheme.PARAMETERS.getValue());
            if (!TargetUtils.isEmptyObject(parameters)) {
                targetParametersBuilder.parameters(resultFactory.toMap(parameters));
            }

            final JsonModel.JsonObject profileParameters = jsonObject.optJsonObject(EventTypes.Scheme.PROFILE_PARAMETERS.getValue());
            if (!TargetUtils.isEmptyObject(profileParameters)) {
                targetParametersBuilder.profileParameters(resultFactory.toMap(profileParameters));
            }

            final JsonModel.JsonObject product = jsonObject.optJsonObject(EventTypes.Scheme.PRODUCT.getValue());
            if (!TargetUtils.isEmptyObject(product)) {
                // jsonToProduct passes null to the builder when the product has no non-empty id.
                targetParametersBuilder.product(jsonToProduct(product));
            }

            final JsonModel.JsonObject order = jsonObject.optJsonObject(EventTypes.Scheme.ORDER.getValue());
            if (!TargetUtils.isEmptyObject(order)) {
                targetParametersBuilder.order(jsonToOrder(order));
            }

        } catch (TargetException e) {
            Logger.debug(TargetConstants.TAG, "Error in generating TargetParameters Object from Json" + e);
        }

        return targetParametersBuilder.build();
    }

    /**
     * Convert the {@code jsonObject} to {@code TargetProduct}
     *
     * @return {@code TargetProduct} representation of this {@code JsonObject}
     */
    private static TargetProduct jsonToProduct(final JsonModel.JsonObject jsonObject) {
        if (TargetUtils.isEmptyObject(jsonObject)) {
            return null;
        }
        // Both ids default to null when absent. The product is made only when its id is non-empty,
        // so an object holding only a category id gives null.
        final String productId = jsonObject.optString(EventTypes.Scheme.ID.getValue(), null);
        final String categoryId = jsonObject.optString(EventTypes.Scheme.CATEGORY_ID.getValue(), null);
        if (!TargetUtils.isNullOrEmpty(productId)) {
            return new TargetProduct(productId, categoryId);
        }
        return null;
    }

    /**
     * Convert the {@code jsonObject} to {@code TargetOrder}
     *
     * @return {@code TargetOrder} representation of this {@code JsonObject}
     */
    private static TargetOrder jsonToOrder(final JsonModel.JsonObject jsonObject) {
        if (TargetUtils.isEmptyObject(jsonObject)) {
            return null;
        }
        final String orderId = jsonObject.optString(EventTypes.Scheme.ID.getValue(), null);
        // A missing total becomes 0.0, the same value orderToMap leaves out when writing.
        final double total = jsonObject.optDouble(EventTypes.Scheme.TOTAL.getValue(), 0.0);
        final Object purchasedProductIds = new JsonConverter().toList(jsonObject.optJsonArray(EventTypes.Scheme.PURCHASED_PRODUCT_IDS.getValue()));

        final List<String> nonNullPurchasedProductIds = new ArrayList<>();
        // Ids are read only when the value is an array; any other shape gives an empty id list, and
        // non-string entries are stored through toString.
        if (purchasedProductIds instanceof List<?>) {
            for (Object purchasedProductId : (List<?>) purchasedProductIds) {
                if (purchasedProductId != null) {
                    nonNullPurchasedProductIds.add(purchasedProductId.toString());
                }
            }
        }

        // An order without a non-empty id gives null, even when it has a total and product ids.
        if (!TargetUtils.isNullOrEmpty(orderId)) {
            return new TargetOrder(orderId, total, nonNullPurchasedProductIds);
        }
        return null;
    }

    /**
     * Converts the {@code String jsonDataString} to a {@code List<Mbox>} representation
     *
     * @return {@code List<Mbox> } representation of this {@code String}
     */
    static List<Mbox> parseMboxList(final String jsonDataString, final JsonModel resultFactory) {
        // A missing factory gives an empty list. A parse failure is logged and gives a new empty
        // list, dropping any Mbox already parsed.
        final List<Mbox> list = new ArrayList<>();
        if (resultFactory == null) {
            return list;
        }

        try {
            final JsonModel.JsonArray json = resultFactory.parseArray(jsonDataString);
            // Each element is read as an object and handed to Mbox.parse together with the same
            // factory.
            for (int i=0;i < json.length();  ++i) {
                list.add(Mbox.parse (json.getJsonObject(i), resultFactory));
            }
            return list;
        } catch (TargetException ex) {
            Logger.error(TargetUtils.class.getName(), "Json parse failed " + ex.getMessage());
        }

        return new ArrayList<>();
    }
}
