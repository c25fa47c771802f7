/*
 * Holds one license's customer name, server ids, issue and expiry dates, product list and raw data
 * bytes. The map constructor reads the keys "customer", "products", "expiration", "issued" and
 * "serverIds", and cuts each date-time down to a plain date through convertDatetime. It never sets
 * id, so id comes only from setId. validate runs its checks in a fixed order and returns the first
 * failure message, or an empty string when every check passes.
 */
package com.dorreto.licensemanager.shared.model;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Map;

public class LicenseInfo implements Serializable {

    /**
     * Stays null after the map constructor until setId is called, and validate does not check it.
     */
    private String id;    
    private String customerName;
    private ArrayList<String> serverIds;
    private String issuedDate;
    private String expiredDate;
    private ArrayList<String> products;
    private byte[] data;

    public LicenseInfo() {}

    // Constructor to convert from license info map to LicenseInfo
    public LicenseInfo(Map<String, Object> licenseMap, byte[] data) {
        this.customerName = (String) licenseMap.get("customer");
        // These casts only hold when the map stores String and ArrayList values; any other List
        // type throws ClassCastException here.
        this.products = (ArrayList<String>) licenseMap.get("products");
        // A missing "expiration" or "issued" key passes null to ZonedDateTime.parse, which throws.
        // A badly formed value also throws, so the constructor fails instead of leaving the field
        // null.
        this.expiredDate = convertDatetime((String) licenseMap.get("expiration"));
        this.issuedDate = convertDatetime((String) licenseMap.get("issued"));
        this.serverIds = (ArrayList<String>) licenseMap.get("serverIds");
        this.data = data;
    }


    private String convertDatetime(String isoDate) {
    // Parses an ISO 8601 datetime string with zone info and keeps only the date part.
    ZonedDateTime zdt = ZonedDateTime.parse(isoDate);
    // Gives the calendar date in the string's own offset or zone, without converting to UTC. A
    // time near midnight therefore keeps the day written in the source.
    return zdt.toLocalDate().toString();
}

    /**
     * Strings that hold only whitespace count as missing. An empty result means valid, so callers
     * must test for emptiness, not null.
     */
    public String validate() {
        String msg = "";
        if (customerName == null || customerName.trim().isEmpty()) {
            msg = "Customer name is missing or empty.";
        } else if (issuedDate == null || issuedDate.trim().isEmpty()) {
            msg = "Issued date is missing or empty.";
        } else if (expiredDate == null || expiredDate.trim().isEmpty()) {
            msg = "Expired date is missing or empty.";
        } else if (products == null || products.isEmpty()) {
            msg = "Product list is missing or empty.";
        } else if (serverIds == null || serverIds.isEmpty()) {
            msg = "Server ID list is missing or empty.";
        } else if (data == null || data.length == 0) {
            msg = "License data is missing.";
        }
        return msg;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public ArrayList<String> getServerIds() {
        return serverIds;
    }

    public void setServerIds(ArrayList<String> serverIds) {
        this.serverIds = serverIds;
    }

    public String getIssuedDate() {
        return issuedDate;
    }

    public void setIssuedDate(String issuedDate) {
        this.issuedDate = issuedDate;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public ArrayList<String> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<String> products) {
        this.products = products;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] dlf) {
        this.data = dlf;
    }
}
