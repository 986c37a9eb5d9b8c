/*
 * Checks how ProfileSettings sorts the connected speaker's profiles and chooses their resources.
 * The first test looks at the profile slots and megaphone view on the remote screen. The other two
 * call ProfileSettings directly after initialising AppServices by hand, without a Host. Each test
 * starts from a new Phone with SPEAKER bonded and connected over A2DP.
 */
package com.fennolor.central.remote;

import static com.fennolor.central.remote.JobsTest.services;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolor.central.remote.device.ProfileCategory;
import com.fennolor.central.remote.device.ProfileSettings;
import com.fennolor.central.remote.device.ProfileSettings.ProfileResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The profile rules, on the megaphone speaker: five speaker and three mic profiles of the chosen
 * types, one of unknown subtype and one of unknown type on each side.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    private static final String SPEAKER = "Fennolor SBX 35M";

    private Phone phone;

    @Before
    public void newProcess() throws Exception {
        phone = new Phone();
        phone.connect(SPEAKER);
    }

    @Test
    public void slotsTakeTheChosenTypesAtMostFourSpeakerAndTwoMicProfiles() {
        Host host = new Host();
        host.start();
        host.waitUntil(() -> JobsTest.onRemoteView(host));
        // The four speaker slots come first and the two mic slots last, so expected[i] is the text
        // of names[i].
        int[] names = {R.id.profile_name_1, R.id.profile_name_2, R.id.profile_name_4, R.id.profile_name_5,
                R.id.profile_name_3, R.id.profile_name_6};
        String[] expected = {"Warm Sound", "SBX Default", "SBX Default", "Smart Volume", "Voice Call", "Voice FX"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(expected[i], ((TextView) host.view(names[i])).getText().toString());
        }
        // the megaphone speaker: its warning, its two buttons only, and SBX off
        assertEquals(View.VISIBLE, host.view(R.id.tv_megaphone_remote).getVisibility());
        // Of the four extra buttons, each one is hidden on this speaker.
        for (int id : new int[] {R.id.buttonVoice, R.id.buttonPhone, R.id.buttonMic, R.id.buttonNoise}) {
            assertEquals(View.GONE, host.view(id).getVisibility());
        }
        ImageButton first = host.view(R.id.prof_btn_1);
        // The off drawable means SBX is off. It is set asynchronously, so the test polls instead
        // of asserting once.
        host.waitUntil(() -> shadowOf(first.getDrawable()).getCreatedFromResId() == R.drawable.selector_profile_button_off);
    }

    @Test
    public void categoriesAreBuiltByTypeAndUnknownProfilesAreLeftOut() {
        AppServices.instance().init(RuntimeEnvironment.getApplication());
        ProfileSettings profiles = services().profileSettings();

        // Only two speaker categories are built, music and movies. Unknown profiles are placed in
        // neither.
        assertEquals(2, profiles.getSpkProfileCategoryCount());
        ProfileCategory music = profiles.getSpkProfileCategoryRecord(0);
        assertEquals(R.string.profile_cat_music, music.getName());
        assertEquals(4, music.getItems().size());
        // Here a profile's position inside its category and its index and id all equal 2.
        assertEquals(2, music.getItem(2).m_index);
        assertEquals(2, music.getItem(2).m_id);
        assertEquals(R.string.profile_cat_movies, profiles.getSpkProfileCategoryRecord(1).getName());
        // Profile 4 falls in category 1, movies, and its type is 1, while profile 3 has type 2.
        assertEquals(1, profiles.getSpkProfileCategory(4));
        assertEquals(1, profiles.getSpkProfileCategoryType(4));
        assertEquals(2, profiles.getSpkProfileCategoryType(3));
        // The unknown profile 5 reports category type 0 and fails isValidSpkProfile, as does
        // profile 6.
        assertEquals(0, profiles.getSpkProfileCategoryType(5));
        assertFalse(profiles.isValidSpkProfile(5) || profiles.isValidSpkProfile(6));
        // Asking for a category past the count returns null, not an exception.
        assertNull(profiles.getSpkProfileCategoryRecord(2));

        // Mic profiles form one untitled category of four items, and mic profile 4 is invalid.
        assertEquals(1, profiles.getMicProfileCategoryCount());
        assertEquals(R.string.profile_cat_no_title, profiles.getMicProfileCategoryRecord(0).getName());
        assertEquals(4, profiles.getMicProfileCategoryRecord(0).getItems().size());
        assertFalse(profiles.isValidMicProfile(4));
    }

    @Test
    public void resourcesFollowTheSbxStateAndFallBackForUnknownProfiles() {
        AppServices.instance().init(RuntimeEnvironment.getApplication());
        ProfileSettings profiles = services().profileSettings();
        // The listener's callbacks are empty, so the test sees no effect from them.
        profiles.addMicListener(new ProfileSettings.MicListener() {
            public void micProfileReady() {
            }

            public void updateMicProfile(int index) {
            }
        });

        // Button 1 is switched on here and off further down. Icons that depend on the SBX state
        // are read in both states.
        services().hardwareControl().setButton(1, true);
        assertEquals(R.string.spk_profile_warm_sound, profiles.getSpkProfileResource(0, ProfileResource.NAME));
        assertEquals(R.drawable.warm_sound, profiles.getSpkProfileResource(0, ProfileResource.ICON_INFO));
        // A value of -1 means the profile has no resource of that kind.
        assertEquals(-1, profiles.getSpkProfileResource(0, ProfileResource.ICON_MOBILE));
        assertEquals(R.drawable.selector_profile_button, profiles.getSpkProfileResource(0, ProfileResource.BUTTON));
        // The unknown profile 5 falls back to the generic profile name and the features icon. That
        // icon switches between active and disabled with the SBX state.
        assertEquals(R.string.profile_name, profiles.getSpkProfileResource(5, ProfileResource.NAME));
        assertEquals(R.drawable.bttn_features_active, profiles.getSpkProfileResource(5, ProfileResource.ICON_MOBILE));

        services().hardwareControl().setButton(1, false);
        assertEquals(R.drawable.warm_sound, profiles.getSpkProfileResource(0, ProfileResource.ICON_INFO));
        // With SBX off, the known profile's info icon stays the same but its button switches to
        // the off selector.
        assertEquals(R.drawable.selector_profile_button_off, profiles.getSpkProfileResource(0, ProfileResource.BUTTON));
        assertEquals(R.drawable.bttn_features_disable, profiles.getSpkProfileResource(5, ProfileResource.ICON_MOBILE));

        assertEquals(R.string.mic_profile_voice_fx, profiles.getMicProfileResource(1, ProfileResource.NAME));
        // SBX is still off here, yet the mic profile keeps the normal button selector, so mic
        // buttons do not follow the SBX state.
        assertEquals(R.drawable.selector_profile_button, profiles.getMicProfileResource(1, ProfileResource.BUTTON));
        // The unknown mic profile 4 gets the phone icon on mobile but has no default icon.
        assertEquals(R.drawable.phone_active, profiles.getMicProfileResource(4, ProfileResource.ICON_MOBILE));
        assertEquals(-1, profiles.getMicProfileResource(4, ProfileResource.ICON_DEFAULT));
    }
}
