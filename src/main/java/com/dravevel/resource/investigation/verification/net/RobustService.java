/*
 * Declares the Retrofit endpoints the app calls. RobustRepository builds one implementation with
 * the Gson converter and the RxJava 3 call adapter. Each method therefore returns an Observable
 * that sends its request only when subscribed, and a second subscription sends it again. Form
 * posts answer with a raw JsonObject rather than a BaseResponse.
 */
package com.dravevel.resource.investigation.verification.net;

import com.dravevel.resource.investigation.verification.bean.SignInListBean;
import com.dravevel.resource.investigation.verification.bean.UserBean;
import com.dravevel.resource.investigation.verification.bean.VerifyListBean;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RobustService {
    /**
     * The caller passes the whole Authorization header value, because the interface adds no prefix
     * or scheme to it.
     */
    @GET("app/getWriteOffUser")
    Observable<BaseResponse<UserBean>> getWriteOffUser(@Header("Authorization") String authorization);

    /**
     * Page number and page size go out as query strings, so callers convert their numbers before
     * calling.
     */
    @GET("app/writeOffRoomHistoryList")
    Observable<BaseResponse<VerifyListBean>> writeOffRoomHistoryList(@Query("venueId") String venueId, @Query("startDate") String startDate,
            @Query("endDate") String endDate, @Query("pageSize") String pageSize, @Query("page") String page);

    @GET("app/siginArtTrainingHistoryList")
    Observable<BaseResponse<SignInListBean>> siginArtTrainingHistoryList(@Query("venueId") String venueId, @Query("startDate") String startDate,
            @Query("endDate") String endDate, @Query("pageSize") String pageSize, @Query("page") String page);

    /** The answer stays a JsonObject: the scanner reads it back from its JSON text. */
    @FormUrlEncoded
    @POST("app/writeOff")
    Observable<JsonObject> writeOff(@Field("endPoint") String endPoint, @Field("venueId") int venueId, @Field("id") int id,
            @Field("userName") String userName);

    @FormUrlEncoded
    @POST("app/writeOffArtTraining")
    Observable<JsonObject> writeOffArtTraining(@Field("userName") String userName, @Field("endPoint") String endPoint,
            @Field("venueId") int venueId, @Field("id") int id, @Field("date") String date);
}
