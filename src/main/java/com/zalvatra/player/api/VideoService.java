/*
 * Retrofit endpoints that each return an unexecuted Call of a raw ResponseBody, which the caller
 * must execute or enqueue and then parse. Episode lists come as CSV or JSON, either plainly or
 * with a date sent in header "x". Downloads and images are fetched by name or id.
 */
package com.zalvatra.player.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface VideoService {
    @GET("v2/episodes.csv")
    Call<ResponseBody> getEpisodes();

    @GET("list/list.csv")
    Call<ResponseBody> getEpisodes(@Header("x") String modifiedDate);

    @GET("list/list-n.json")
    Call<ResponseBody> getObjects(@Header("x") String modifiedDate);

    @GET("v2/episodes.json")
    Call<ResponseBody> getObjects();

    @Streaming
    @GET("v2/episodes/{episode_id}")
    Call<ResponseBody> getEpisode(@Path("episode_id") String episodeId, @Header("token") String token);

    /**
     * The standard Range header asks for part of the file, such as "bytes=1000-", which lets an
     * interrupted download continue.
     */
    @Streaming
    @GET("v2/episodes/{episode_id}")
    Call<ResponseBody> getEpisode(@Path("episode_id") String episodeId, @Header("token") String token, @Header("Range") String range);

    @GET("list/pic/object/video/{imageName}.png")
    Call<ResponseBody> getObjectImage(@Header("x") String date, @Path("imageName") String imageName);

    @GET("list/pic/object/icon/{imageName}.png")
    Call<ResponseBody> getObjectIcon(@Header("x") String date, @Path("imageName") String imageName);

    /**
     * Unlike the two image calls above, no ".png" is added, so imageName must include its
     * extension.
     */
    @GET("list/pic/bg/{imageName}")
    Call<ResponseBody> getEpisodeImage(@Header("x") String date, @Path("imageName") String imageName);
}
