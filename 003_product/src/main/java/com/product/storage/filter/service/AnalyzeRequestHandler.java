/*
 * Contract for turning a request string into a result string, given either a service session or
 * nested parameter maps.
 */
package com.product.storage.filter.service;

import com.product.model.ServiceSession;

import java.util.List;
import java.util.Map;

public interface AnalyzeRequestHandler {
    String onAnalyzeRequest(String request, ServiceSession serviceSession);

    String onAnalyzeRequest(String request, final Map<String, Map<String, List<String>>> parms);

}
