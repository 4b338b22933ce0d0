// Stand-in for the app's own backend server, which can't be had here: it answers the three calls of
// IMySub4SubAppAPI on the campaigns of stubs/server/campaigns.json and listens where BASE_URL points.
// MockWebServer does the HTTP; this class is its Dispatcher.
package com.seldazo.go.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class BackendStandIn extends Dispatcher {

    public final JsonArray campaigns;
    public final List<JsonObject> userLogs = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();

    public BackendStandIn(String baseUrl) throws IOException {
        try (FileReader reader = new FileReader("stubs/server/campaigns.json")) {
            campaigns = new Gson().fromJson(reader, JsonArray.class);
        }
        HttpUrl url = HttpUrl.get(baseUrl);
        server.setDispatcher(this);
        server.start(InetAddress.getByName(url.host()), url.port());
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public int requestCount() {
        return server.getRequestCount();
    }

    public JsonObject campaign(String id) {
        for (JsonElement campaign : campaigns)
            if (campaign.getAsJsonObject().get("id").getAsString().equals(id))
                return campaign.getAsJsonObject();
        return null;
    }

    private static boolean open(JsonObject campaign) {
        return campaign.get("progressCount").getAsInt() < campaign.get("count").getAsInt();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // The form body reads as a query string.
        HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
        JsonObject campaign = campaign(form.queryParameter("campaignId"));
        switch (request.getRequestUrl().encodedPath()) {
            case "/getCampaign":
                JsonArray answer = new JsonArray();
                for (JsonElement each : campaigns)
                    if (each.getAsJsonObject().get("type").getAsString().equals(form.queryParameter("type"))
                            && open(each.getAsJsonObject()))
                        answer.add(each);
                return new MockResponse().setBody(answer.toString());
            case "/updateCampaign":
                if (campaign == null || !open(campaign))
                    return answer(false, campaign == null ? "Unknown campaign" : "Campaign is already complete");
                campaign.addProperty("progressCount", campaign.get("progressCount").getAsInt() + 1);
                return answer(true, "Campaign updated");
            case "/updateUserLog":
                if (campaign == null)
                    return answer(false, "Unknown campaign");
                JsonObject log = new JsonObject();
                for (String name : new String[]{"userId", "campaignId", "type", "points"})
                    log.addProperty(name, form.queryParameter(name));
                userLogs.add(log);
                return answer(true, "Log saved");
        }
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse answer(boolean success, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        body.addProperty("message", message);
        return new MockResponse().setBody(body.toString());
    }
}
