/*
 * Downloads a batch of TS segments on its own thread, where each entry pairs a local file path
 * with a URL. Entries are queued with addTsFileUrl, and run then walks them in order. It skips
 * files that already exist, and it creates and fills the rest through downloadTsFile. The shared
 * CountDownLatch is counted down once per entry on every path through the loop, so a waiter is
 * released whether segments succeed, fail or are skipped. Failures are reported to the parent
 * through markAsFail.
 */
package cn.elletia.iptv.thread;

import cn.elletia.iptv.service.M3U8Downloader;
import cn.elletia.iptv.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 描述：下载中的ts文件
 */
@SuppressWarnings("unused")
public class TsFileDownload extends Thread {

    //序号
    private int serialNo;

    //数量计数器
    private CountDownLatch countDownLatch;

    //父
    private M3U8Downloader parent;

    //文件名称
    private String fileName;

    //ts文件列表
    private List<String[]> tsFileUrls;

    /**
     * The entry list starts empty, so entries must be added before start(), since run reads the
     * list once it begins.
     */
    public TsFileDownload(int serialNo, CountDownLatch countDownLatch,M3U8Downloader parent){
        this.serialNo = serialNo;
        this.countDownLatch = countDownLatch;
        this.parent = parent;
        this.tsFileUrls = new ArrayList<>();
    }

    /**
     * Index 0 holds the local path and index 1 the URL, and run reads them back by these
     * positions.
     */
    public void addTsFileUrl(String fileName, String tsFileUrl){
        String[] fileEntry = new String[2];
        fileEntry[0] = fileName;
        fileEntry[1] = tsFileUrl;
        tsFileUrls.add(fileEntry);
    }

    /**
     * 执行逻辑
     */
    @Override
    public void run() {
        // The list is null only after a file-creation failure in an earlier run, so a repeated run
        // then does nothing.
        if(tsFileUrls == null){
            return;
        }
        for(String[] fileArr: tsFileUrls){
            File file = new File(fileArr[0]);
            // An existing file is taken as already downloaded: it still counts toward the latch
            // but is not fetched again.
            if(!file.exists()){
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    // If the file cannot be created, the parent is marked failed, the latch is
                    // counted down for this entry and the rest, and this run stops at this entry.
                    parent.markAsFail(true);
                    // indexOf compares arrays by reference, so it finds this entry; with 5 entries
                    // and a failure at index 2, the latch is counted down 3 times.
                    for (int i = tsFileUrls.indexOf(fileArr); i < tsFileUrls.size(); i++) {
                        countDownLatch.countDown();
                    }
                    tsFileUrls = null;
                    e.printStackTrace();
                    return;
                }
            }else{
                countDownLatch.countDown();
                continue;
            }
            // No extra headers are sent. A failed download leaves an empty or partly written file,
            // which is deleted so the exists check above would not treat it as finished.
            if(!downloadTsFile(fileArr[1], null, file)){
                parent.markAsFail(true);
                file = new File(fileArr[0]);
                if(file.exists()){
                    file.delete();
                }
            }//end if
            // This line is reached after both success and failure, so each fetched entry counts
            // down exactly once.
            countDownLatch.countDown();
        }//end for
    }

    /**
     * 描述：下载ts文件
     *
     * @param url
     * @param header
     * @param downloadFile
     * @return false 有错误
     */
    private boolean downloadTsFile(String url, Map<String, String> header, File downloadFile) {
        HttpGet httpGet = null;
        HttpResponse response = null;
        HttpEntity entity = null;
        CloseableHttpClient httpclient = null;
        boolean status = true;
        InputStream is = null;
        FileOutputStream os = null;
        try {
            httpclient = HttpUtils.getHttpClient();
            httpGet = new HttpGet(url);
            // Connect and socket read timeouts are both 10000 ms (10 s), redirects are followed,
            // and compressed responses are decompressed.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setSocketTimeout(10000).setContentCompressionEnabled(true)
                    .setRedirectsEnabled(true).setConnectTimeout(10000).build();
            httpGet.setConfig(requestConfig);
            if (header != null && header.size() > 0) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    httpGet.addHeader(entry.getKey(), entry.getValue());
                }
            }
            response = httpclient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // Any other status, including other 2xx codes, counts as failure, and run then deletes
            // the empty file it created.
            if (statusCode == 200) {
                entity = response.getEntity();
                is = entity.getContent();
                os = new FileOutputStream(downloadFile);
                int len = 0;
                int size = 25600;
                // The body is copied in 25,600-byte chunks, and read returns -1 only at the end of
                // the stream.
                byte[] buffer = new byte[size];
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                os.flush();
                EntityUtils.consume(entity);
            } else {
                status = false;
                System.out.println(url+":网络请求状态码不是200");
            }
        } catch (Exception e) {
            // Any exception, such as a timeout or a write error, becomes a false result instead of
            // being thrown.
            status = false;
        }finally {
            // Errors during cleanup are ignored, so they cannot change the returned status.
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                if (httpGet != null) {
                    httpGet.releaseConnection();
                }
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
                if (response != null) {
                    EntityUtils.consumeQuietly(response.getEntity());
                }
            } catch (Exception e) {
            }
        }
        // This message is printed for every failure, whatever its cause.
        if(!status){
            System.out.println("["+downloadFile.getAbsolutePath()+"]["+url+"]"+"超时");
        }
        return status;
    }

}
