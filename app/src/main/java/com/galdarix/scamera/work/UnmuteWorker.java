package com.galdarix.scamera.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.network.FCMSender;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.ResponseReqFunc;

/**
 * Ends a timed mute: turns the camera's notifications back on (Notify = true, sent by firebase id)
 * and tells open settings screens to refresh.
 */
public class UnmuteWorker extends Worker {
    public UnmuteWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ResponseReqFunc func = new ResponseReqFunc();
        func.deviceId = getInputData().getString("deviceId");
        func.type = FuncType.Notify.ordinal();
        func.value = "true";
        FCMSender.call(SignalProtocol.ReqFunc, getInputData().getString("firebaseId"), func);
        FCMProtocol.borodcastMessage("REFRESH_DEVICE_SETTING", "");
        return Result.success();
    }
}
