/*
 * Turns fetch outcome codes into a stored "main_data" value and then stops the service, running on
 * the looper of the thread that created it.
 */
package com.drabedex.android.ibaby.down;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.drabedex.android.ibaby.common.AppUtils;
import com.drabedex.android.ibaby.internal.util.DebugLog;

class SongDataHandler extends Handler {

    final ServiceSongData service;

    SongDataHandler(ServiceSongData service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // Called for every message, including unknown codes.
        AppUtils.finishLoading(service);
        switch (msg.what) {
            //获取api失败
            case 1:
                int version = AppUtils.getInt(service, "main_data");
                // A failure keeps a previous success: a stored 2 or 3 becomes 2, anything else
                // becomes 1.
                if (version == 2 || version == 3) {
                    service.saveDataVersion(2);
                } else {
                    service.saveDataVersion(1);
                }
                DebugLog.log("====ServiceSongData==数据处理==失败=");
                break;
            //api无更新
            case 2:
                DebugLog.log("====api没有更新====");
                service.saveDataVersion(2);
                break;
            //api有更新
            case 3:
                DebugLog.log("====ServiceSongData==数据处理==完成=");
                service.saveDataVersion(3);
                break;
            default:
                break;
        }
        // Stopping for every message ends this service instance, so the next start command creates
        // a new one with a fresh false isLoading flag.
        service.stopService(new Intent(service, ServiceSongData.class));
        super.handleMessage(msg);
    }
}
