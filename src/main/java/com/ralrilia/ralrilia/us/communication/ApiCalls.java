/*
 * Declares the Retrofit HTTP endpoints the app calls: publication listings, banner ads, fonts, and
 * account actions (password, registration, promo code, subscription check). Retrofit turns each
 * method into a request against the base URL of the client that created the instance.
 * Call-returning methods are run by the caller with execute or enqueue. Observable-returning
 * methods are run when subscribed, through the RxJava call adapter. Some endpoints exist in both
 * forms and send the same request.
 */
package com.ralrilia.ralrilia.us.communication;

import com.ralrilia.ralrilia.us.data.model.helpers.AdsResponse;
import com.ralrilia.ralrilia.us.data.model.helpers.CheckSubscription;
import com.ralrilia.ralrilia.us.data.model.helpers.CreateAccountResponse;
import com.ralrilia.ralrilia.us.data.model.helpers.ForgotPasswordResponse;
import com.ralrilia.ralrilia.us.data.model.helpers.MainResponse;
import com.ralrilia.ralrilia.us.data.model.helpers.MonthsResponse;
import com.ralrilia.ralrilia.us.data.model.helpers.PromoCodeResponse;
import com.ralrilia.ralrilia.us.data.model.helpers.ResourcesResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import rx.Observable;

public interface ApiCalls {

    @GET("forgotpassword")
    Call<ForgotPasswordResponse> forgotPassword();

    /**
     * The same request as getMonthsAvailableObservable; only the way the caller runs and receives
     * it differs.
     */
    @GET("publication/listPublicationPubliee?publicationType=ORDINAIRE")
    Call<MonthsResponse> getMonthsAvailable();

    @GET("publication/listPublicationPubliee?publicationType=ORDINAIRE")
    Observable<MonthsResponse> getMonthsAvailableObservable();

    @GET("publication/listPublicationChilds?date=0")
    Call<MainResponse> getMonth(@Query("month") String month, @Query("year") int year,
            @Query("paye") boolean paye);

    @GET("bandeau/listBandeaux?publicationType=ORDINAIRE")
    Call<AdsResponse> getAdvertisements();

    @FormUrlEncoded
    @POST("account/registration")
    Call<CreateAccountResponse> createAccount(@Field("email") String email,
            @Field("password") String password, @Field("token") String token);

    @FormUrlEncoded
    @PUT("account/submitcode")
    Call<PromoCodeResponse> checkPromoCode(@Field("promo_code") String promoCode);

    /**
     * Sends the same PUT body as checkSubscriptionObservable; pick whichever return type the
     * caller needs.
     */
    @FormUrlEncoded
    @PUT("account/checksubscription")
    Call<CheckSubscription> checkSubscription(@Field("email") String email,
            @Field("password") String password, @Field("token") String token);

    @FormUrlEncoded
    @PUT("account/checksubscription")
    Observable<CheckSubscription> checkSubscriptionObservable(@Field("email") String email,
            @Field("password") String password, @Field("token") String token);

    @GET("publication/getFontsFilePath2")
    Observable<ResourcesResponse> getNeededFonts();
}
