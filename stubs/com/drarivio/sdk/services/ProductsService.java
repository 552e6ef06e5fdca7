// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import com.drarivio.sdk.entities.Product;

import java.util.ArrayList;
import java.util.List;

public class ProductsService {
    /** filters: "name,value;name,value" matched on attributes; productTypes: comma-separated; null = any. */
    public static void getProducts(String filters, String productTypes, Callback<List<Product>> callback) {
        List<String> match = new ArrayList<>();
        if (productTypes != null && !productTypes.trim().isEmpty()) {
            match.add("productType");
            match.add(productTypes.trim().replaceAll("\\s*,\\s*", "|"));
        }
        for (String pair : filters == null ? new String[0] : filters.split(";")) {
            String[] nameValue = pair.split(",", 2);
            if (nameValue.length == 2) {
                match.add("attributes." + nameValue[0].trim());
                match.add(nameValue[1].trim());
            }
        }
        Reply.later(callback, () -> server().find("products", Product.class, match.toArray(new String[0])));
    }
}
