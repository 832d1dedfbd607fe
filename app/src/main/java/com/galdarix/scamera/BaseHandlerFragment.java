package com.galdarix.scamera;

import android.content.BroadcastReceiver;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdarix.scamera.network.INetworkHandler;
import com.galdarix.scamera.network.NetworkHandlerExcutor;
import com.google.gson.Gson;

/**
 * A fragment that receives packets like BaseHandlerActivity: every handler does nothing until a
 * subclass overrides it. Broadcasts arrive from onCreate to onDestroy, so also while the fragment
 * sits on the back stack.
 */
public class BaseHandlerFragment extends Fragment implements INetworkHandler {
    private final Gson gson = new Gson();
    private final NetworkHandlerExcutor networkHandlerExcutor = new NetworkHandlerExcutor(this);
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = networkHandlerExcutor.register(gson);
    }

    @Override
    public void onDestroy() {
        if (receiver != null)
            LocalBroadcastManager.getInstance(App.getApp()).unregisterReceiver(receiver);
        receiver = null;
        super.onDestroy();
    }
}

