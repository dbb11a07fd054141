/*
 * Feeds one authoring sync message through the parsers of both engines and checks that they yield
 * matching offers. The HTTP engine reads the entries with Gson as LegacyOffer and converts them.
 * The event engine parses each entry with OfferData.parse and turns the results into Offer objects
 * with OfferData.toOffers.
 */
package com.adobe.target.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.target.mobile.core.ViewConstants;
import com.adobe.target.mobile.model.LegacyOffer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** How each engine turns the offers of an authoring sync message into offers it applies. */
@RunWith(RobolectricTestRunner.class)
public class AuthoringOffersTest {
    /**
     * There are six entries: setContent, setStyle, the src attribute of an image, undoSetContent,
     * insertAfter (which neither engine maps), and an empty object.
     */
    private static final String SYNC = "[{\"id\":1,\"action\":\"setContent\",\"selector\":\"v@content>TextView:0\",\"content\":\"Hi\"},"
            + "{\"id\":2,\"action\":\"setStyle\",\"selector\":\"v@content>Button:1\",\"property\":\"background-color\",\"value\":\"#FF0000\"},"
            + "{\"id\":3,\"action\":\"setAttribute\",\"selector\":\"v@content>ImageView:2\",\"attribute\":\"src\",\"value\":\"/a.png\"},"
            + "{\"id\":4,\"action\":\"undoSetContent\",\"selector\":\"v@content>TextView:0\"},"
            + "{\"id\":5,\"action\":\"insertAfter\",\"selector\":\"v@content>TextView:0\"}, {}]";

    @Test
    public void httpEngineConvertsLegacyOffersAndSkipsUnknownActions() {
        List<LegacyOffer> legacy = new Gson().fromJson(SYNC, new TypeToken<List<LegacyOffer>>() {
        }.getType());
        List<com.adobe.target.mobile.model.Offer> offers = LegacyOffer.convert(legacy);

        // Six entries give four offers, so the insertAfter entry and the empty entry are dropped
        // by the conversion.
        assertEquals(4, offers.size());
        assertEquals(ViewConstants.Actions.setHtml, offers.get(0).getAction());
        assertEquals("Hi", offers.get(0).getContent());
        // The view name is expected to be the part of the selector before '@'.
        assertEquals("v", offers.get(0).getViewName());
        // A setStyle entry becomes a one-entry map from its property to its value.
        assertEquals(Collections.singletonMap("background-color", "#FF0000"), offers.get(1).getContent());
        assertEquals(ViewConstants.Actions.setImageSource, offers.get(2).getAction());
        assertEquals("/a.png", offers.get(2).getContent());
        assertEquals(ViewConstants.Actions.undoSetHtml, offers.get(3).getAction());
        // A null list converts to an empty list, not to null.
        assertTrue(LegacyOffer.convert(null).isEmpty());
    }

    @Test
    public void eventEngineParsesOfferData() {
        JsonModel.JsonArray sync = new JsonConverter().parseArray(SYNC);
        OfferData style = OfferData.parse(sync.getObject(1));
        // Only the four mapped entries go to toOffers. The unknown and empty entries are checked
        // on their own at the end.
        List<Offer> offers = OfferData.toOffers(java.util.Arrays.asList(OfferData.parse(sync.getObject(0)), style,
                OfferData.parse(sync.getObject(2)), OfferData.parse(sync.getObject(3))));

        // The JSON id is read as a long.
        assertEquals(2L, style.getId());
        assertEquals("background-color", style.getProperty());
        assertEquals(OfferConstants.OfferAction.SET_HTML, offers.get(0).getAction());
        assertEquals("Hi", offers.get(0).getContent());
        assertEquals(Collections.singletonMap("background-color", "#FF0000"), offers.get(1).getContent());
        assertEquals(OfferConstants.OfferAction.SET_IMAGE_SOURCE, offers.get(2).getAction());
        assertEquals("/a.png", offers.get(2).getContent());
        assertEquals(OfferConstants.OfferAction.UNDO_SET_HTML, offers.get(3).getAction());
        // An unknown action is left unset, and an empty entry gives no offer data
        assertNull(OfferData.parse(sync.getObject(4)).getAction());
        assertNull(OfferData.parse(sync.getObject(5)));
    }
}
