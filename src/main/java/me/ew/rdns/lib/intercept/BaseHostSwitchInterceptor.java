/*
 * Sends each request to a list of base hosts supplied by a subclass, starting from the last host
 * that returned a response. For each host it builds host + encoded path + query. Rdns.lookupRpl
 * may substitute a replacement host. A response with status 400-600 or an IOException moves to the
 * next host, and hostIndex remembers the last host that answered for later requests. Reaching the
 * last host, or getting a status listed by addExternalCode, triggers an Rdns reload. If no
 * response arrives, the index resets and ConnectException is thrown.
 */
package me.ew.rdns.lib.intercept;

import android.text.TextUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import me.ew.rdns.lib.Rdns;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.RandomUtils;

/**
 * 支持多服务器地址的请求示例
 * <pre>
 *     路由规则:
 *     责任链模式
 * </pre>
 */

public abstract class BaseHostSwitchInterceptor implements Interceptor {

    private List<String> externalCodeList;

    private List<String> mHosts;

    /**
     * Shared across threads and calls: it is the loop's starting point, so hosts before it are not
     * tried for the current request.
     */
    private volatile int hostIndex = 0;

    public abstract List<String> onAddHosts();

    public List<String> addExternalCode() {
        return null;
    }

    /**
     * The subclass hooks onAddHosts, addExternalCode and randomServerIndex run during super
     * construction, before the subclass's own fields are initialized, so overrides must not rely
     * on those fields.
     */
    public BaseHostSwitchInterceptor() {
        init();
    }

    private void init() {
        mHosts = new ArrayList<>();
        externalCodeList = addExternalCode();

        List<String> hosts = onAddHosts();
        if (hosts != null) {
            mHosts.addAll(hosts);
        }

        hostIndex = initServerIndex();
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder newBuilder = request.newBuilder();

        String path = request.url().encodedPath();
        // A path "/v1/items" with query "id=3" becomes "/v1/items?id=3". Each host string must
        // therefore form a full URL with a scheme when this is appended.
        if (request.url().encodedQuery() != null) {
            path += "?" + request.url().encodedQuery();
        }
        Response response = null;

        for (int i = hostIndex; i < mHosts.size(); i++) {
            String host = mHosts.get(i);
            // A non-empty replacement from Rdns takes the place of the configured host for this
            // attempt.
            String tempHost = Rdns.getInstance().lookupRpl(host);
            host = TextUtils.isEmpty(tempHost) ? host : tempHost;

            try {

                Request realRequest = newBuilder.url(host + path).build();
                // 提供 onPreProcess 为扩展做准备工作，如加解密等
                onPreProcess(realRequest);

                // 处理请求，得到响应
                response = chain.proceed(realRequest);
                // Recorded as soon as a response arrives, even one carrying an error status.
                hostIndex = i;

                if (response == null || (response.code() >= 400 && response.code() <= 600)) {
                    // 还有下一个地址时关闭本次响应，否则无法发起下一个请求
                    if (response != null && i < mHosts.size() - 1) {
                        // Closing is needed before proceeding again. On the last host the error
                        // response is kept and returned to the caller.
                        response.close();
                        response = null;
                    }
                    continue;
                }
                break;
            } catch (IOException e) {
                // An IOException leaves hostIndex unchanged and moves on to the next host.
                e.printStackTrace();
            }
        }

        // 最后一个请求失败了，或者状态码是需要处理的兜底情况，见外调用端处理
        if (hostIndex == mHosts.size() - 1
                || (externalCodeList != null
                && response != null
                && externalCodeList.contains(String.valueOf(response.code())))) {
            // 最后一个都失败了，重置一遍
            Rdns.getInstance().loadRDnsFromServer();
        }

        // Reached when every remaining host threw. The index returns to its initial value so the
        // next request starts over.
        if (response == null) {
            hostIndex = initServerIndex();
            // 最后一个都失败了，重置一遍
            Rdns.getInstance().loadRDnsFromServer();
            throw new ConnectException();
        }

        return response;
    }

    /**
     * Returns the configured host without lookupRpl substitution, or null with a printed stack
     * trace if the index is out of range, for example when the list is empty.
     */
    public final String getHost() {
        String result = null;
        try {
            result = mHosts.get(hostIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public abstract void onPreProcess(Request request);

    public final int getHostIndex() {
        return hostIndex;
    }

    public boolean randomServerIndex() {
        return false;
    }

    /**
     * RandomUtils.nextInt has an exclusive upper bound, so the result is always a valid index.
     * With an empty host list, nextInt(0, 0) returns 0.
     */
    private int initServerIndex() {
        return randomServerIndex() ? RandomUtils.nextInt(0, mHosts.size()) : 0;
    }
}
