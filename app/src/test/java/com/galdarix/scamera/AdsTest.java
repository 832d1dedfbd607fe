/*
 * Checks that the banner container on the live view, storage and camera screens holds one AdView
 * for a non-premium account and stays empty for a premium one. bannerContainers drives the app as
 * a viewer: it signs in, sets the premium flag, brings up a PeerPhone in the camera role under the
 * same user's ID token so the device list gets a row, and collects the three ad containers in that
 * order. Both tests share it and differ only in account and premium flag.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.service.CameraService;
import com.galdarix.scamera.ui.fragment.CameraFragment;
import com.galdarix.scamera.ui.fragment.StorageFragment;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.util.NavigationHelper;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Banners only for non-premium users. */
public class AdsTest extends AppTest {
    MainActivity main;

    Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /**
     * Signs in as a viewer with a camera of the account listed, then opens the live view, the
     * storage screen and the camera screen; returns their banner containers.
     */
    List<ViewGroup> bannerContainers(String email, boolean premium) throws Exception {
        // Stored before the activity is built; the test then waits for ViewerFragment as the home
        // screen.
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        main = Robolectric.buildActivity(MainActivity.class, login(email)).setup().get();
        // Set after the activity is built and before any screen with a banner is opened.
        HelperUtil.setPremium(premium);
        waitFor("home", () -> top() instanceof ViewerFragment);
        List<ViewGroup> containers = new ArrayList<>();
        // The peer phone signs in with this user's freshly fetched ID token; try-with-resources
        // closes it once the live-view container is taken, before storage opens.
        try (PeerPhone camera = new PeerPhone(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken())) {
            camera.login();
            camera.join(RoleMode.Camera.ordinal(), true);
            RecyclerView list = main.findViewById(R.id.viewer_list);
            waitFor("camera row", () -> list.getChildCount() > 0);

            // Tapping the first row requests ViewerActivity; the test builds it from the intent
            // the shadow recorded, since Robolectric does not start it on its own.
            list.getChildAt(0).performClick();
            ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            // An always-true wait, used as a settle step before reading the container.
            waitFor("idle", () -> true);
            containers.add(viewer.findViewById(R.id.ad_view_container));
        }
        main.findViewById(R.id.nav_storage).performClick();
        waitFor("storage", () -> top() instanceof StorageFragment);
        waitFor("idle", () -> true);
        containers.add(main.findViewById(R.id.ad_view_container));

        bindable(CameraService.class);
        NavigationHelper.openCameraFragment(main.getSupportFragmentManager());
        waitFor("camera screen", () -> top() instanceof CameraFragment);
        waitFor("idle", () -> true);
        containers.add(main.findViewById(R.id.ad_view_container));
        return containers;
    }

    @Test
    public void bannersLoadForNonPremiumUsers() throws Exception {
        for (ViewGroup container : bannerContainers("abe@example.com", false)) {
            // Exactly one child, and it is an AdView, on each of the three screens.
            assertEquals(1, container.getChildCount());
            assertTrue(container.getChildAt(0) instanceof AdView);
        }
    }

    @Test
    public void premiumUsersGetNoBanner() throws Exception {
        for (ViewGroup container : bannerContainers("bea@example.com", true))
            assertEquals(0, container.getChildCount());
    }
}
