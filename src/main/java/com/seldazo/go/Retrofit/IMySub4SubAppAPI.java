/*
 * Retrofit interface for the three server calls. Each sends a form-encoded POST carrying the
 * device id, the email and the user id, and returns an Observable that emits the parsed reply.
 * getCampaign lists the open campaigns of a type. updateCampaign reports one more view together
 * with the client's counts and points. updateUserLog records the points that were earned.
 */
package com.seldazo.go.Retrofit;

import com.seldazo.go.Model.CampaignModel;
import com.seldazo.go.Model.ResponseModel;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IMySub4SubAppAPI {

    @FormUrlEncoded
    @POST("getCampaign")
    Observable<List<CampaignModel>> getCampaign(@Field("uid") String uid, @Field("email") String email,
                                                @Field("userId") String userId, @Field("type") int type);

    /**
     * Nothing is sent until the Observable is subscribed, and each subscription sends a fresh
     * request.
     */
    @FormUrlEncoded
    @POST("updateCampaign")
    Observable<ResponseModel> updateCampaign(@Field("uid") String uid, @Field("email") String email,
                                             @Field("userId") String userId, @Field("progressCount") int progressCount,
                                             @Field("count") int count, @Field("points") int points,
                                             @Field("campaignId") String campaignId);

    @FormUrlEncoded
    @POST("updateUserLog")
    Observable<ResponseModel> updateUserLog(@Field("uid") String uid, @Field("email") String email,
                                            @Field("userId") String userId, @Field("campaignId") String campaignId,
                                            @Field("type") int type, @Field("points") int points);
}
