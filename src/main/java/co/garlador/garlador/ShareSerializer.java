package co.garlador.garlador;

import android.net.Uri;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

class ShareSerializer implements JsonDeserializerAdapter, JsonSerializerAdapter<Share> {

    /**
     * Resolved when the serializer is created, so an SDK instance must already be current at that
     * point.
     */
    private final ReferralCodeParser referralCodes = ServiceLocator.get().getReferralCodeParser();

    @Override
    public Object deserialize(JsonElementWrapper json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeShare(json, typeOfT, context);
    }

    public Share deserializeShare(JsonElementWrapper json, Type typeOfT, JsonDeserializationContext context) {
        final IsoDateFormat dateFormat = IsoDateFormat.getInstance();

        final JsonObjectWrapper shareObj = json.getAsJsonObject();
        // A missing url falls back to "/", the same value Share uses for an unusable url.
        final String url = shareObj.get("url") != null ? shareObj.get("url").asPrimitive().getAsString() : "/";

        final Map<String, String> data = new HashMap<String, String>();
        if (shareObj.get("data") != null) {
            for (Map.Entry<String, JsonElementWrapper> entry : shareObj.get("data").getAsJsonObject().entries()) {
                // Every data value is read as a string.
                data.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        ReferralCode referralCode;
        // "id" holds the full referral code text and takes precedence over "shareId". A share with
        // neither key cannot be restored. With only a share id, the user id is read from
        // preferences when requested.
        if (shareObj.get("id")  != null) {
            String referral = shareObj.get("id").asPrimitive().getAsString();
            referralCode = referralCodes.parse(referral);
        } else if (shareObj.get("shareId") != null) {
            referralCode = new ReferralCode(null, shareObj.get("shareId").asPrimitive().getAsString());
        } else {
            throw new InvalidJsonException("Serialized share missing one of the required properties id or shareId");
        }
        Share share = new Share(Uri.parse(url), data, referralCode);

        if (shareObj.get("state") != null) {
            share.setState((ShareState) context.deserialize(shareObj.get("state"), ShareState.class));
        }

        // Absent timestamps keep the creation time set by the Share constructor.
        if (shareObj.get("createdAt") != null) {
            share.setCreatedAt(dateFormat.parse(shareObj.get("createdAt")
                .asPrimitive().getAsString(), new ParsePosition(0)));
        }

        if (shareObj.get("updatedAt") != null) {
            share.setUpdatedAt(dateFormat.parse(shareObj.get("updatedAt")
                .asPrimitive().getAsString(), new ParsePosition(0)));
        }

        if (shareObj.get("isSubmitted") != null) {
            share.setSubmitted(shareObj.get("isSubmitted").asPrimitive().asBoolean());
        }

        // Presence alone marks the fallback state; serialize only ever writes "fallback".
        if (shareObj.get("gifState") != null) {
            share.setFallbackGif();
        }

        if (shareObj.get("mediaId") != null) {
            share.setMediaId(shareObj.get("mediaId").getAsString());
        }

        return share;
    }

    @Override
    public JsonElementWrapper serialize(Share share, Type typeOfT, JsonSerializationContext context) {
        IsoDateFormat dateFormat = IsoDateFormat.getInstance();
        final JsonObjectWrapper shareObj = new JsonObjectWrapper();

        // Prefer user id if set, otherwise just fall back to the share id
        final ReferralCode referralCode = share.getReferralCode();
        // Must stay in step with deserializeShare: the full code goes under "id", and a share id
        // alone goes under "shareId".
        if (referralCode.hasUserId()) {
            shareObj.add("id", new JsonPrimitiveWrapper(referralCode.toString()));
        } else {
            shareObj.add("shareId", new JsonPrimitiveWrapper(referralCode.getShareId()));
        }

        shareObj.add("url", new JsonPrimitiveWrapper(share.getUrl().toString()));

        shareObj.add("state", context.serialize(share.getState(), ShareState.class));

        shareObj.add("isSubmitted", new JsonPrimitiveWrapper(share.isSubmitted()));

        // Null dates are written as JSON null rather than omitted.
        shareObj.add("createdAt", share.getCreatedAt() != null ?
            new JsonPrimitiveWrapper(dateFormat.format(share.getCreatedAt())) : JsonNullWrapper.INSTANCE);

        shareObj.add("updatedAt", share.getUpdatedAt() != null ?
            new JsonPrimitiveWrapper(dateFormat.format(share.getUpdatedAt())) : JsonNullWrapper.INSTANCE);

        if (share.isFallbackGif()) {
            shareObj.add("gifState", new JsonPrimitiveWrapper("fallback"));
        }

        if (share.getMediaId() != null) {
            shareObj.add("mediaId", new JsonPrimitiveWrapper(share.getMediaId()));
        }

        JsonObjectWrapper data = new JsonObjectWrapper();
        for (String key : share.getData().keySet()) {
            data.add(key, new JsonPrimitiveWrapper(share.getData().get(key)));
        }
        shareObj.add("data", data);
        return shareObj;
    }

}
