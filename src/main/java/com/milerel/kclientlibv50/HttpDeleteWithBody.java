/*
 * Sends an HTTP DELETE that can carry a request body, which the entity-enclosing base class
 * allows.
 */
package com.milerel.kclientlibv50;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

    public HttpDeleteWithBody(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    public HttpDeleteWithBody() {
        super();
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
