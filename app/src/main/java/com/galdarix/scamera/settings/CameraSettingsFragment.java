/*
 * Camera settings screen that loads the camera preference layout and links the detection-mode list
 * to the detection-targets multi-select. It also writes summaries for the chosen targets and the
 * detection area. While resumed it binds CameraService. When the service is bound, choosing the
 * detection area first captures a frame to cache and only then opens AreaSelectionActivity;
 * otherwise that screen opens at once. Turning video saving on asks for storage permission, and
 * the switch is turned back off if permission is not granted.
 */
package com.galdarix.scamera.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.galdarix.scamera.R;
import com.galdarix.scamera.service.CameraService;
import com.galdarix.scamera.ui.AreaSelectionActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CameraSettingsFragment extends BasePreferenceFragment {

    /**
     * Set by the connection below and null before binding completes or after a disconnect; this
     * decides which path the detection-area click takes.
     */
    private CameraService cameraService;

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CameraService.LocalBinder binder = (CameraService.LocalBinder) service;
            cameraService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cameraService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.camera_setting));
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The switch has already toggled when this runs, so isChecked is the new state. Only
        // turning it on needs the permission, and any result other than 0 reverts it.
        if (preference.getKey().equals(getString(R.string.save_video_key))) {
            SwitchPreferenceCompat saveVideo = (SwitchPreferenceCompat) preference;
            if (saveVideo.isChecked()) {
                permissionHelper.callStoragePermission(value -> {
                    if (value == 0) {
                        return;
                    }
                    saveVideo.setChecked(false);
                });
            }
            // Returning true marks the click as handled, so the base class does not process it
            // further.
            return true;
        } else if (preference.getKey().equals(getString(R.string.low_light_key))) {
            return super.onPreferenceTreeClick(preference);
        } else if (preference.getKey().equals(getString(R.string.quality_key))) {
            return super.onPreferenceTreeClick(preference);
        } else if (preference.getKey().equals(getString(R.string.detection_area_key))) {
            if(cameraService != null) {
                setLoading(true);
                // Progress stays visible until the capture callback runs, and that callback opens
                // the area screen unless the user has left this screen meanwhile.
                cameraService.captureToCache( () -> {
                    setLoading(false);
                    if (isAdded())
                        startActivity(new Intent(getActivity(), AreaSelectionActivity.class));
                });
            } else {
                startActivity(new Intent(getActivity(), AreaSelectionActivity.class));
            }
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.camera_settings);

        // 탐지 모드와 대상 선택 연동
        ListPreference detectMode = findPreference(getString(R.string.detect_mode_key));
        MultiSelectListPreference detectTargets = findPreference(getString(R.string.detect_targets_key));
        
        // Both preferences must exist in the layout; otherwise mode and targets stay unlinked and
        // the targets keep their XML enabled state.
        if (detectMode != null && detectTargets != null) {
            // 초기 상태 설정 - 감지 모드가 AI일 때만 대상 선택 활성화
            boolean isAiMode = "ai".equals(detectMode.getValue());
            detectTargets.setEnabled(isAiMode);
            
            // 탐지 모드 변경 리스너
            detectMode.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean isAiSelected = "ai".equals(newValue);
                detectTargets.setEnabled(isAiSelected);                           
                
                // AI 모드로 변경 시 대상이 설정되어 있지 않으면 기본값 설정
                if (isAiSelected) {
                    Set<String> targets = detectTargets.getValues();
                    // The default is filled in so AI mode never starts with an empty target set.
                    if (targets == null || targets.isEmpty()) {
                        Set<String> defaultTargets = new HashSet<>();
                        defaultTargets.add("person"); // 기본적으로 사람만 선택
                        detectTargets.setValues(defaultTargets);
                    }
                }
                
                return true; // 변경 허용
            });
        }
        
        // 요약 표시 형식 설정
        if (detectTargets != null) {
            // Builds the summary by finding each selected value's position in entryValues and
            // taking the entry at that position; a value missing from entryValues is skipped. For
            // example, with entryValues [a, b], entries [A, B] and {b} selected, the summary is B.
            // With several selections, the order follows the value set's iteration.
            detectTargets.setSummaryProvider(preference -> {
                MultiSelectListPreference listPreference = (MultiSelectListPreference) preference;
                Set<String> values = listPreference.getValues();
                if (values == null || values.isEmpty()) {
                    // No selection gives an empty summary rather than a placeholder.
                    return "";
                }
                
                CharSequence[] entries = listPreference.getEntries();
                CharSequence[] entryValues = listPreference.getEntryValues();
                List<String> selectedEntries = new ArrayList<>();
                
                for (String value : values) {
                    for (int i = 0; i < entryValues.length; i++) {
                        if (entryValues[i].equals(value)) {
                            selectedEntries.add(entries[i].toString());
                            break;
                        }
                    }
                }
                
                return TextUtils.join(", ", selectedEntries);
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void onBackPressed() {
        // Back pops this screen off the parent fragment manager's back stack.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only the up arrow, pops this screen.
        getParentFragmentManager().popBackStack();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service is bound on each resume and unbound on each pause, so cameraService is used
        // only while this screen is in front. BIND_AUTO_CREATE creates the service if it is not
        // running.
        Intent intent = new Intent(getActivity(), CameraService.class);
        getActivity().bindService(intent,  conn, Context.BIND_AUTO_CREATE);
        Preference preference = findPreference(getString(R.string.detection_area_key));
        if(preference!=null) {
            // 현재 설정값 읽기
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The area is stored as a comma-separated string. Only the exact default string gets
            // the first summary. Any other string gets the second, even one holding the same
            // numbers formatted differently.
            String area = preferences.getString(getString(R.string.detection_area_key), "0.0,0.0,1.0,1.0");
            if ("0.0,0.0,1.0,1.0".equals(area)) {
                preference.setSummary("전체 영역");
            } else {
                preference.setSummary("일부 영역");

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // unbindService throws when this connection is not bound, for example when the bind
        // failed, so the exception is ignored.
        try {
            getActivity().unbindService(conn);
        } catch (Exception ignored) {
        }
    }
}
