package com.quadefen.ximaindustryapp.ServerAPIInterfaces;

import com.quadefen.ximaindustryapp.utilities.Utils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit client on Utils.baseURL. The scalars converter comes first, so Call<String> answers and
 * @Body String bodies go as plain text; Gson handles the rest (maps, JsonElement).
 */
public class APIClient {

    private static Retrofit retrofit;

    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(Utils.baseURL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
