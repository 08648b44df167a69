/*
 * Converts a Share to and from JSON for Gson. Serializing writes id when the referral code
 * resolves a user id and shareId otherwise, and deserializing reverses that choice. It then
 * rebuilds the Share through its constructor and overwrites state, dates, submission flag,
 * fallback marker and media id only when their keys are present.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

class ShareSerializer implements JsonDeserializer<Share>, JsonSerializer<Share> {

    /**
     * Fetched from ServiceLocator when the serializer is built, so the locator must be ready
     * before construction.
     */
    private final ReferralCodeParser referralCodes = ServiceLocator.get().getReferralCodeParser();

    @Override
    public Share deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeShare(json, typeOfT, context);
    }

    public Share deserializeShare(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final IsoDateFormat dateFormat = IsoDateFormat.getInstance();

        final JsonObject shareObj = json.getAsJsonObject();
        // A missing url defaults to /, which the Share constructor keeps as the root.
        final String url = shareObj.get("url") != null ? shareObj.get("url").getAsJsonPrimitive().getAsString() : "/";

        final Map<String, String> data = new HashMap<String, String>();
        if (shareObj.get("data") != null) {
            for (Map.Entry<String, JsonElement> entry : shareObj.get("data").getAsJsonObject().entrySet()) {
                // Each value is read with getAsString, so data holds only primitive values; a
                // nested object value throws.
                data.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        ReferralCode referralCode;
        // id holds the full referral code and is parsed; shareId alone yields a code with no user
        // id, which ReferralCode then resolves from stored preferences. Having neither is an
        // error.
        if (shareObj.get("id")  != null) {
            String referral = shareObj.get("id").getAsJsonPrimitive().getAsString();
            referralCode = referralCodes.parse(referral);
        } else if (shareObj.get("shareId") != null) {
            referralCode = new ReferralCode(null, shareObj.get("shareId").getAsJsonPrimitive().getAsString());
        } else {
            throw new JsonParseException("Serialized share missing one of the required properties id or shareId");
        }
        // The constructor stamps state SENT and the current time; the stored values below replace
        // these only when present.
        Share share = new Share(Uri.parse(url), data, referralCode);

        if (shareObj.get("state") != null) {
            share.setState(context.deserialize(shareObj.get("state"), ShareState.class));
        }

        if (shareObj.get("createdAt") != null) {
            // Dates use the same IsoDateFormat as serialize.
            share.setCreatedAt(dateFormat.parse(shareObj.get("createdAt")
                .getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }

        if (shareObj.get("updatedAt") != null) {
            share.setUpdatedAt(dateFormat.parse(shareObj.get("updatedAt")
                .getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }

        if (shareObj.get("isSubmitted") != null) {
            share.setSubmitted(shareObj.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
        }

        // Any gifState value marks the fallback, since serialize writes only fallback.
        if (shareObj.get("gifState") != null) {
            share.setFallbackGif();
        }

        if (shareObj.get("mediaId") != null) {
            share.setMediaId(shareObj.get("mediaId").getAsString());
        }

        return share;
    }

    @Override
    public JsonElement serialize(Share share, Type typeOfT, JsonSerializationContext context) {
        IsoDateFormat dateFormat = IsoDateFormat.getInstance();
        final JsonObject shareObj = new JsonObject();

        // Prefer user id if set, otherwise just fall back to the share id
        final ReferralCode referralCode = share.getReferralCode();
        // hasUserId may resolve the user id from preferences, so a share read back from shareId
        // can be written out under id.
        if (referralCode.hasUserId()) {
            shareObj.add("id", new JsonPrimitive(referralCode.toString()));
        } else {
            shareObj.add("shareId", new JsonPrimitive(referralCode.getShareId()));
        }

        shareObj.add("url", new JsonPrimitive(share.getUrl().toString()));

        shareObj.add("state", context.serialize(share.getState(), ShareState.class));

        shareObj.add("isSubmitted", new JsonPrimitive(share.isSubmitted()));

        shareObj.add("createdAt", share.getCreatedAt() != null ?
            new JsonPrimitive(dateFormat.format(share.getCreatedAt())) : JsonNull.INSTANCE);

        shareObj.add("updatedAt", share.getUpdatedAt() != null ?
            new JsonPrimitive(dateFormat.format(share.getUpdatedAt())) : JsonNull.INSTANCE);

        if (share.isFallbackGif()) {
            shareObj.add("gifState", new JsonPrimitive("fallback"));
        }

        if (share.getMediaId() != null) {
            shareObj.add("mediaId", new JsonPrimitive(share.getMediaId()));
        }

        // data is always written, even when empty, since the constructor never leaves it null.
        JsonObject data = new JsonObject();
        for (String key : share.getData().keySet()) {
            data.add(key, new JsonPrimitive(share.getData().get(key)));
        }
        shareObj.add("data", data);
        return shareObj;
    }

}
