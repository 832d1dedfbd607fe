package com.galdarix.scamera;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galdarix.scamera.network.INetworkHandler;
import com.galdarix.scamera.network.NetworkHandlerExcutor;

/**
 * A fragment that receives packets like BaseHandlerActivity: every handler does nothing until a
 * subclass overrides it. Broadcasts arrive from onCreate to onDestroy, so also while the fragment
 * sits on the back stack.
 */
public class BaseHandlerFragment extends Fragment implements INetworkHandler {
    private final NetworkHandlerExcutor networkHandlerExcutor = new NetworkHandlerExcutor(this);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkHandlerExcutor.register();
    }

    @Override
    public void onDestroy() {
        networkHandlerExcutor.unregister();
        super.onDestroy();
    }
}
