package com.raltania.common.utils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

final public class URLUtil {

    public static URL append(final URL base, final String path) throws URISyntaxException, MalformedURLException {
        final URI baseURI = base.toURI();
        final String basePath = baseURI.getRawPath();
        // Base path /api with "v1" or "/v1" both give /api/v1; a base path ending in a slash
        // yields a double slash.
        final String newPath = path.startsWith("/")
                               ? basePath + path
                               : basePath + "/" + path;
        // The base's query and fragment are dropped, since the new reference supplies only a path.
        final URI newURI = baseURI.resolve(newPath);
        return newURI.toURL();
    }
    
    /**
    * Returns the URL of a URI, or crashes if the URI was not using a compatible scheme
    */
    public static URL safeURLFrom(URI uri)
    {
        try {
            // toURL throws for relative URIs or schemes with no handler; wrapping makes that an
            // unchecked crash.
            return uri.toURL();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
