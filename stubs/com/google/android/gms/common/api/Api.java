/* Stand-in for Play services' Api (play-services-base, not served): names an API a GoogleApiClient is built with. */
package com.google.android.gms.common.api;

/** O is the type of the options the API is added with. */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
