/*
 * Checks how controller fields annotated with config paths are filled when a controller is set up
 * under a name, and how Config resolves dotted paths with list indexes. Field paths are read
 * relative to controllers.<name>. The annotation options decide what a missing value does: keep
 * the field's initial value, set it to null, use a default, or throw.
 */
package com.ralnotor.troposphere.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralnotor.troposphere.interfaces.ConfigInteger;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.interfaces.ConfigStruct;
import com.ralnotor.troposphere.start.AppDriver;
import com.ralnotor.troposphere.utils.Config;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    public static class Lang {
        @ConfigString(path = "lang.label.title")
        String title;
    }

    public static class Probe extends BaseController<View> {
        @ConfigString(path = "lang.label.rate_later")
        String later;
        @ConfigString(path = "missing", isOptional = true)
        String optional = "kept";
        @ConfigString(path = "missing", nullIfMissing = true)
        String nulled = "set";
        @ConfigString(path = "missing", defaultValue = "default")
        String defaulted;
        @ConfigInteger(path = "starts_until_prompt", multiplier = 1000)
        int starts;
        @ConfigStruct(path = "lang")
        Lang lang;
        @ConfigStruct(path = "missing", isOptional = true)
        Lang none;

        public Probe(NavigationManager manager) {
            super(manager);
        }
    }

    public static class Required extends BaseController<View> {
        @ConfigString(path = "missing")
        String required;

        public Required(NavigationManager manager) {
            super(manager);
        }
    }

    @Test
    public void configFieldsAreFilledFromTheControllersAddress() {
        NavigationManager manager = AppDriver.start().activity.getNavigationManager();
        Probe probe = new Probe(manager);
        probe.setUp("reviewprompt");
        // Setting up under reviewprompt roots every field path at controllers.reviewprompt.
        assertEquals("controllers.reviewprompt.x", probe.getAddress("x"));
        assertEquals("Remind me later", probe.later);
        // Missing path: isOptional keeps the initial "kept", nullIfMissing replaces "set" with
        // null, and defaultValue supplies its text.
        assertEquals("kept", probe.optional);
        assertNull(probe.nulled);
        assertEquals("default", probe.defaulted);
        // The stored integer is multiplied by the annotation's multiplier, so a stored 3 would
        // give 3000.
        assertEquals(Config.getInt("controllers.reviewprompt.starts_until_prompt") * 1000, probe.starts);
        assertEquals("Enjoying the app?", probe.lang.title);
        assertNull(probe.none);
        // A missing path with no option fails at setUp instead of leaving the field null.
        assertThrows(IllegalStateException.class, () -> new Required(manager).setUp("reviewprompt"));
    }

    @Test
    public void pathsIndexArraysAndTheServerAddressIsSet() throws Exception {
        AppDriver.start();
        // Square brackets index into a list; [0] is its first element.
        assertEquals("Drugs", Config.getString("controllers.elasticsearch.search_sections[0]"));
        // home_url is set to the base address of the local test server.
        assertTrue(Config.getString("home_url").startsWith(AppDriver.startServer()));
        // For a missing path, opt gives null where getString throws.
        assertNull(Config.opt("controllers.nosuch.value"));
        assertThrows(IllegalStateException.class, () -> Config.getString("controllers.nosuch.value"));
    }
}
