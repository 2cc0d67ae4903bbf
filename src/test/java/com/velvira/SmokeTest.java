package com.velvira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.nfc.Tag;

import com.velvira.stubs.ShadowTagDevice;
import com.velvira.stubs.Type2Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTagDevice.class)
public class SmokeTest {
    @Test
    public void readsWrittenUuid() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        TagSession session = TagSession.create(activity, new TagCallback() {
            public void onTagDetected(Tag tag) { events.add("detected"); }
            public void onCancelled() { events.add("cancelled"); }
            public void onError(Exception error) { events.add("error " + error.getMessage()); }
        });
        Type2Tag sim = Type2Tag.ultralightC();
        session.connect(sim.tag);
        UUID uuid = UUID.randomUUID();
        session.writePrimaryUuid(uuid);
        assertEquals(uuid, session.readPrimaryUuid());
        assertEquals("[cancelled, detected]", events.toString());
    }
}
