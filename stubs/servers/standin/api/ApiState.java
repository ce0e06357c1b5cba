package standin.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the operator API stand-in knows, shared by its handlers: operators, accounts with their
 * access tokens, the data quality test servers and the results submitted to them.
 */
public final class ApiState {
    private final Set<String> operators = Collections.singleton("dsip_belremex_hk");
    private final Map<String, String> accountOfToken = new ConcurrentHashMap<>();
    private final List<String> testServerLocations = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> dataQualityResults = new CopyOnWriteArrayList<>();

    public boolean isOperator(String operatorId) {
        return operators.contains(operatorId);
    }

    /** An account and the access token the app sends for it (X-Auth-Token). */
    public void addAccount(String accountId, String accessToken) {
        accountOfToken.put(accessToken, accountId);
    }

    /** The account the token belongs to, or null. */
    public String accountOfToken(String accessToken) {
        return accessToken == null ? null : accountOfToken.get(accessToken);
    }

    public void addTestServerLocation(String url) {
        testServerLocations.add(url);
    }

    public List<String> testServerLocations() {
        return new ArrayList<>(testServerLocations);
    }

    public void addDataQualityResult(Map<String, Object> record) {
        dataQualityResults.add(record);
    }

    /** Every submitted result with its score, oldest first. */
    public List<Map<String, Object>> dataQualityResults() {
        return new ArrayList<>(dataQualityResults);
    }
}
