/*
 * Parses an update manifest and rejects it by throwing when fields are missing, out of range or
 * point at a URL outside the allowed hosts.
 */
package com.selroro.game;

import java.net.URI;

import org.json.JSONObject;

final class UpdatePolicy {
  final int code;
  final long bytes;
  final String name, url, sha;

  UpdatePolicy(JSONObject value) throws Exception {
    code = value.getInt("version_code");
    name = value.getString("version_name");
    url = value.getString("apk_url");
    // Lowercasing first lets uppercase hex digests pass the check below.
    sha = value.getString("sha256").toLowerCase(java.util.Locale.ROOT);
    bytes = value.getLong("size_bytes");
    // The name must be 1 to 32 characters and the size 10_000 to 104_857_600 bytes.
    if (code < 1 || name.isEmpty() || name.length() > 32 || !sha.matches("[0-9a-f]{64}") || bytes < 10_000 || bytes > 104_857_600)
      throw new IllegalArgumentException("Invalid update metadata");
    validateUrl(url);
  }

  static void validateUrl(String raw) throws Exception {
    URI uri = new URI(raw);
    String host = uri.getHost();
    // Requires https, one of two hosts, no user info or fragment, and a port that is unset or 443.
    if (!"https".equals(uri.getScheme()) || (!"updates.example".equals(host) && !"api.updates.example".equals(host))
        || uri.getUserInfo() != null || uri.getFragment() != null || uri.getPort() != -1 && uri.getPort() != 443)
      throw new IllegalArgumentException("Untrusted update URL");
  }

  /**
   * Strictly greater, so an equal version code is not required.
   */
  boolean required(int current) { return code > current; }

}
