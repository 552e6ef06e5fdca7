package com.drarivio.android.ui.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenActionTest {
    @Test
    public void tileJsonEntriesBecomeAttributes() {
        OpenAction action = new OpenAction("Deals", "{\"serviceName\":\"getDeals\",\"id\":4,\"login_required\":true}");
        assertEquals("getDeals", action.getServiceName());
        assertEquals("4", action.getAttribute("id"));
        assertEquals("true", action.getAttribute("login_required"));
        assertEquals("", action.getAction());
        assertNull(action.getUrl());

        for (String bad : new String[] {null, "not json {", "[1,2]"}) {
            OpenAction empty = new OpenAction(null, bad);
            assertEquals("", empty.getName());
            assertEquals("", empty.getServiceName());
            assertFalse(empty.hasAttribute("id"));
        }
    }

    @Test
    public void onlyActionLinksGiveActionsAndTheySurviveAParcel() {
        OpenAction action = OpenAction.fromUrl(
                Uri.parse("drarivio://openaction?action=parentTile&parentId=7&parentName=Music&name=Tiles"));
        Parcel parcel = Parcel.obtain();
        action.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        OpenAction copy = OpenAction.CREATOR.createFromParcel(parcel);
        assertEquals("Tiles", copy.getName());
        assertEquals("parentTile", copy.getAction());
        assertEquals("7", copy.getAttribute("parentId"));
        assertEquals("Music", copy.getAttribute("parentName"));

        assertNull(OpenAction.fromUrl(Uri.parse("http://station.example/?action=URL")));
        assertNull(OpenAction.fromUrl(Uri.parse("mailto:someone@station.example")));
        assertNull(OpenAction.fromUrl(Uri.parse("Just some text")));
    }
}
