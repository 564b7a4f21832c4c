/*
 * Performs one catalogue request for ServiceSongData on its own thread. The URL comes from the
 * api_data string resource, and the response is parsed by SongResponseParser through ApiClient. A
 * response with contents goes to handleResponse, while a null response, null contents or any
 * exception sends message 1.
 */
package com.drabedex.android.ibaby.down;

import com.drabedex.android.ibaby.R;
import com.drabedex.android.ibaby.client.ApiClient;
import com.drabedex.android.ibaby.internal.util.DebugLog;
import com.drabedex.android.ibaby.parser.SongResponseParser;
import com.drabedex.android.ibaby.response.SongResponse;

class SongDataFetcher extends Thread {

    final ServiceSongData service;

    SongDataFetcher(ServiceSongData service) {
        this.service = service;
    }

    @Override
    public void run() {
        // When a fetch is already marked as loading, run returns without sending any message, so
        // the handler does not stop the service for this command.
        if(service.isLoading.compareAndSet(false, true)){

            try {
                DebugLog.log("====ServiceSongData==数据处理==开始=");
                SongResponseParser parser = new SongResponseParser();
                String url = service.getString(R.string.api_data);
                String key = "YOUR_API_KEY";
                String iv = "YOUR_API_IV";
                ApiClient client = new ApiClient(url, key, iv, service, true);
                SongResponse response = client.execute(parser);//请求/解析api
                if (response != null && response.getContents() != null) {
                    service.handleResponse(response);
                } else {
                    service.handler.sendEmptyMessage(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                service.handler.sendEmptyMessage(1);
            }
        }

    }
}
