/*
 * Finds a federation graph URL in a string and returns its base, up to and including "/v1/", or
 * empty if none is found.
 */
package com.garletia.apiquery.adapter.internal.utils;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLExtractorUtils {

  private URLExtractorUtils() {}

  public static Optional<String> extractBaseUriFromAng(String sourceUrl) {
    // find() accepts a match anywhere in sourceUrl, and group 1 leaves out any path that follows
    // "/v1/".
    Pattern pattern = Pattern.compile("(https://federation.graph[.a-zA-Z0-9]*.anypoint.garletia.com/v1/)(/\\S*)?");
    Matcher matcher = pattern.matcher(sourceUrl);
    if (matcher.find())
    {
      return Optional.of(matcher.group(1));
    }
    return Optional.empty();
  }
}
