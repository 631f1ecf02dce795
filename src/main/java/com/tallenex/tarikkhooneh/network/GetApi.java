/*
 * Declares the app's HTTP endpoints as a Retrofit interface: each method maps to one HTTP verb and
 * relative path, and calling it only builds a Call that does nothing until the caller executes or
 * enqueues it. Path segments come from @Path arguments, query strings from @QueryMap entries, and
 * request bodies from @Body objects serialized by the converter of the Retrofit instance that
 * implements this interface. Methods are grouped by feature: sign-in, packages, categories,
 * products, orders, profile, public pages, addresses, shipping and configuration.
 */
package com.tallenex.tarikkhooneh.network;

import com.google.gson.JsonObject;
import com.tallenex.tarikkhooneh.model.AddressDto;
import com.tallenex.tarikkhooneh.model.AddressModel;
import com.tallenex.tarikkhooneh.model.BuyPackageDto;
import com.tallenex.tarikkhooneh.model.CategoryDto;
import com.tallenex.tarikkhooneh.model.CheckPackageDto;
import com.tallenex.tarikkhooneh.model.CityModelDto;
import com.tallenex.tarikkhooneh.model.FaqDto;
import com.tallenex.tarikkhooneh.model.ForceUpdateDto;
import com.tallenex.tarikkhooneh.model.GetOrderDto;
import com.tallenex.tarikkhooneh.model.HomeDto;
import com.tallenex.tarikkhooneh.model.LandingDto;
import com.tallenex.tarikkhooneh.model.LandingDtonew;
import com.tallenex.tarikkhooneh.model.MessageDto;
import com.tallenex.tarikkhooneh.model.OrderDetailDto;
import com.tallenex.tarikkhooneh.model.OrderDto;
import com.tallenex.tarikkhooneh.model.OrderPostModel;
import com.tallenex.tarikkhooneh.model.PackageDetailDto;
import com.tallenex.tarikkhooneh.model.PackageDto;
import com.tallenex.tarikkhooneh.model.PreferenceDTO;
import com.tallenex.tarikkhooneh.model.Product;
import com.tallenex.tarikkhooneh.model.ProductsDto;
import com.tallenex.tarikkhooneh.model.ProfileData;
import com.tallenex.tarikkhooneh.model.ProfileDto;
import com.tallenex.tarikkhooneh.model.RegisterBodyModel;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface GetApi {

    /**************************
     * Registration and login APIs
     */
    @POST("users/verify/via_phone/")
    Call<RegisterDto> postVerifyCode(@Body RegisterBodyModel body);

    /**
     * Phone registration, Google login, email login and email registration all send a
     * RegisterBodyModel and expect a RegisterDto, differing only in path.
     */
    @POST("users/register/via_phone/")
    Call<RegisterDto> postRegisterByPhone(@Body RegisterBodyModel body);

    @POST("users/login/via_google/")
    Call<RegisterDto> postGoogleToken(@Body RegisterBodyModel body);

    @POST("users/login/via_mail/")
    Call<RegisterDto> postLoginViaEmail(@Body RegisterBodyModel body);

    @POST("users/register/via_mail/")
    Call<RegisterDto> postRegisterByEmail(@Body RegisterBodyModel body);

    /**
     * Refresh takes a RegisterDetail instead of the RegisterBodyModel used by the sign-in calls,
     * yet decodes into the same RegisterDto.
     */
    @POST("users/refresh_token/")
    Call<RegisterDto> postRefreshToken(@Body RegisterDetail body);

    /**************************
     * Logout API
     */
    @POST("users/logout/")
    Call<RegisterDto> postLogout();

    /**************************
     * packages APIs
     */
    @POST("packages/user_packages/")
    Call<BuyPackageDto> postPackage(@Body JsonObject packageId);

    /**
     * The pk argument replaces {pk}, so pk 7 sends DELETE packages/user_packages/7/.
     */
    @DELETE("packages/user_packages/{pk}/")
    Call<BuyPackageDto> deletePackage(@Path("pk") int pk);

    /**
     * Each map entry becomes one query parameter, so a map holding key category with value 3
     * yields ?category=3, and an empty map sends no query string.
     */
    @GET("packages/available_packages/")
    Call<PackageDto> getPackages(@QueryMap Map<String, Integer> categoryId);

    @GET("packages/available_packages/{pk}/")
    Call<PackageDetailDto> getPackageDetail(@Path("pk") int pk);
    /**************************
     * categories APIs
     * */
    @GET("packages/categories/")
    Call<CategoryDto> getCateroryList(@QueryMap Map<String, Integer> categoryId);

    /**
     * Hits the same endpoint with the same parameter type as getPackages, so both decode the same
     * reply into a PackageDto.
     */
    @GET("packages/available_packages/")
    Call<PackageDto> getCateroryListItems(@QueryMap Map<String, Integer> categoryId);

    /***************************
     * products APIs
     */
    @GET("products/available_products/")
    Call<ProductsDto> getProducts(@QueryMap Map<String, Integer> category);

    @GET("products/available_products/{pk}/")
    Call<Product> getProductDetail(@Path("pk") int pk);

    /**
     * Differs from getLandingPage, which reads public/landing_page/ and decodes into LandingDto.
     */
    @GET("public_pages/landing_page_list/")
    Call<LandingDtonew> getLandingPageHome();

    /**
     * Lists the user's own packages, filtered by whatever entries the map holds.
     */
    @GET("packages/user_packages/")
    Call<BuyPackageDto> getUserPackages(@QueryMap Map<String, Integer> packageType);
    /****************************
     * Home API
     */

    @GET("home/home_api/")
    Call<HomeDto> getHomePage();

    /**********************************
     * Orders API
     */
    @POST("orders/")
    Call<OrderDto> postOrder(@Body OrderPostModel orderPostModel);

    /**
     * Same POST orders/ and body as postOrder, plus query parameters; the map values here are
     * strings, unlike the integer maps of most GET calls.
     */
    @POST("orders/")
    Call<OrderDto> postOrderPackage(@QueryMap Map<String, String> usePackage, @Body OrderPostModel orderPostModel);

    @DELETE("orders/{pk}/")
    Call<GetOrderDto> deleteOrder(@Path("pk") int pk);

    /**
     * Each value fills the segment of its name, so pk 5 and orderitem_pk 9 give DELETE
     * orders/5/9/.
     */
    @DELETE("orders/{pk}/{orderitem_pk}/")
    Call<GetOrderDto> deleteOrderItem(@Path("pk") int pk, @Path("orderitem_pk") int orderitem_pk);

    /**
     * Multipart PUT used by UploadService: the image part carries the file name and bytes, size
     * goes as a separate part, and the two path ids pick the order item the picture belongs to.
     */
    @Multipart
    @PUT("orders/{order_pk}/{orderitem_pk}/")
    Call<OrderDto> uploadImages(@Part MultipartBody.Part image, @Part("size") long size, @Path("order_pk") int order,
                                @Path("orderitem_pk") int orderitem_pk);

    /**
     * Integer map values are written as decimal text in the query string.
     */
    @GET("orders/")
    Call<GetOrderDto> getOrders(@QueryMap Map<String, Integer> params);

    @GET("orders/{pk}")
    Call<OrderDetailDto> getOrderDetail(@Path("pk") int pk);

    /************************************
     * Profile API
     */
    @GET("users/profile/")
    Call<ProfileDto> getProfile();

    /**
     * uploadAvatar and editProfile both PUT users/profile/; one sends a multipart image, the other
     * a ProfileData body, and both decode into ProfileDto.
     */
    @Multipart
    @PUT("users/profile/")
    Call<ProfileDto> uploadAvatar(@Part MultipartBody.Part image);

    @PUT("users/profile/")
    Call<ProfileDto> editProfile(@Body ProfileData body);

    @GET("public/FAQ/")
    Call<FaqDto> getFaq(@QueryMap Map<String, Integer> params);

    /**
     * This and the next four public-page calls take no arguments and all decode into
     * PreferenceDTO.
     */
    @GET("public/invite_friends/")
    Call<PreferenceDTO> getInvite();

    @GET("public/about_us/")
    Call<PreferenceDTO> getAboutUs();

    @GET("public/vas_unsub/")
    Call<PreferenceDTO> getUnsub();

    @GET("public/contct_us/")
    Call<PreferenceDTO> getContactUs();

    @GET("public/rules/")
    Call<PreferenceDTO> getRules();

    /*******************************************
     * Landing and address APIs
     */

    @GET("public/landing_page/")
    Call<LandingDto> getLandingPage();

    /**
     * Unlike most query maps here, values are strings.
     */
    @GET("users/profile/addresses/")
    Call<AddressDto> getAddresses(@QueryMap Map<String, String> params);

    @POST("users/profile/addresses/")
    Call<AddressDto> addAddress(@Body AddressModel body);

    /**
     * The argument is named id but binds to the {pk} segment.
     */
    @DELETE("users/profile/addresses/{pk}/")
    Call<AddressDto> deleteAddress(@Path("pk") int id);
/*********************************
     * Shipping APIs
     */

    @GET("shipping/cities/")
    Call<CityModelDto> getCities();

    @GET("packages/check_package/{pk}/")
    Call<CheckPackageDto> checkPackages(@Path("pk") int pk);
    /********************************
     * Public API
     */
    @GET("public/configs/")
    Call<ForceUpdateDto> getForceUpdate();

    /**
     * Takes no arguments; the reply is decoded into MessageDto.
     */
    @GET("public/custom_message/")
    Call<MessageDto> getCustomMessage();
}
