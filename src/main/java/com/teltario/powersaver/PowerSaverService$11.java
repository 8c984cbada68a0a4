/*
 * Downloads every file whose listVersions slot the version check left non-zero and writes the body
 * into dataDirPath under the same name. Only after the write does it store the new version in
 * extraPrefs. A failure shuts the connection, counts against the shared requestCount and queues
 * updateHandler message 1 after retryDelayMillis. When the count is already 2, it returns at once
 * without sending message 2; otherwise message 2 is sent once the loop ends.
 */
package com.teltario.powersaver;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class PowerSaverService$11
  implements Runnable
{
  final PowerSaverService service;

  PowerSaverService$11(PowerSaverService powerSaverService)
  {
    service = powerSaverService;
  }

  @Override
  public void run()
  {
    for (int i = 0; i < PowerSaverService.listFileNames.length; i++)
    {
      Log.d("PowerSaverService", "localVersion: " + service.extraPrefs.getInt(PowerSaverService.listVersionFileNames[i], 0));
      // Zero means the version check found nothing newer, so no request is made for this index.
      if (service.listVersions[i] != 0)
      {
        HttpClient client = new DefaultHttpClient();
        try
        {
          String url = service.baseUrl + PowerSaverService.listFileNames[i];
          HttpGet request = new HttpGet(url);
          HttpResponse response = client.execute(request);
          int statusCode = response.getStatusLine().getStatusCode();
          File dir = new File(service.dataDirPath);
          FileOutputStream stream = null;
          if (statusCode != 200)
            throw new Exception("StatusCode:" + statusCode);
          HttpEntity entity = response.getEntity();
          // Same ISO-8859-1 to UTF-8 re-decoding as in the version check, for a body whose
          // response named no charset.
          String body = new String(EntityUtils.toString(entity).getBytes("ISO_8859_1"), "UTF-8");
          Log.i("PowerSaverService", "get xml file from " + String.valueOf(request.getURI()));
          try
          {
            if (!dir.exists())
              dir.mkdirs();
            // FileOutputStream is opened without the append flag, so an existing copy is
            // overwritten in full.
            File file = new File(dir.getPath() + File.separator + PowerSaverService.listFileNames[i]);
            stream = new FileOutputStream(file);
            stream.write(body.getBytes());
            stream.close();
            // The version is stored only after the write and close succeed. An exception before
            // this keeps the old version, so the next check still sees the file as newer and
            // downloads it again.
            service.extraPrefs.edit().putInt(PowerSaverService.listVersionFileNames[i], service.listVersions[i]).commit();
          }
          catch (Exception e)
          {
            if (stream != null)
              stream.close();
            throw e;
          }
          client.getConnectionManager().shutdown();
          // A successful download restores the full retry budget that both this runnable and the
          // version check draw on.
          service.requestCount = 0;
        }
        catch (Exception e)
        {
          client.getConnectionManager().shutdown();
          e.printStackTrace();
          Log.d("PowerSaverService", "mRetryCnt " + service.requestCount);
          if (service.requestCount >= 2)
          {
            Log.d("PowerSaverService", "retry " + service.requestCount + " times failed.");
            return;
          }
          service.requestCount++;
          service.updateHandler.sendEmptyMessageDelayed(1, service.retryDelayMillis);
        }
      }
    }
    service.updateHandler.sendEmptyMessage(2);
  }
}
