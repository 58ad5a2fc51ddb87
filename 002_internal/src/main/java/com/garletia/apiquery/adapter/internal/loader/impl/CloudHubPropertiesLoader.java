/*
 * Rebuilds gateway settings from a PropertiesRetriever. Large values are stored as numbered chunks
 * plus a count key. The data graph is joined, then Base64-decoded and unzipped or passed through,
 * depending on its encoding and content-type properties. Keystore and truststore chunks are always
 * decoded and unzipped. Secrets come from one Base64, zipped JSON property keyed by source id. The
 * remaining getters read single properties directly.
 */
package com.garletia.apiquery.adapter.internal.loader.impl;

import static com.garletia.apiquery.adapter.internal.loader.DataGraphProperties.DATAGRAPH_CHUNK_CONTENT_TYPE;
import static com.garletia.apiquery.adapter.internal.loader.DataGraphProperties.DATAGRAPH_CHUNK_ENCODING;
import static com.garletia.apiquery.adapter.internal.loader.DataGraphProperties.ENV_TYPE;
import static com.garletia.apiquery.adapter.internal.loader.DataGraphProperties.MASTER_ORG_ID;
import static com.garletia.apiquery.adapter.internal.loader.DataGraphProperties.SOURCE_CREDENTIALS;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.BaseEncoding;
import com.garletia.apiquery.adapter.internal.loader.DataGraphProperties.ChunkType;
import com.garletia.apiquery.adapter.internal.loader.GatewayPropertiesLoader;
import com.garletia.apiquery.adapter.internal.loader.PropertiesRetriever;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudHubPropertiesLoader implements GatewayPropertiesLoader {
  /**
   * The only source of values; every lookup in this class goes through it.
   */
  private final PropertiesRetriever propertiesRetriever;
  private static final Logger LOGGER = LoggerFactory.getLogger(CloudHubPropertiesLoader.class);
  /**
   * Buffer size limit used in {@link #unzip}
   */
  private static final int BUFFER_SIZE = 1024 * 2;
  /**
   * Content type zip.
   */
  private static final String CHUNK_CONTENT_TYPE_ZIP = "application/zip";

  /**
   * Content encoding base64.
   */
  private static final String CHUNK_ENCODING_BASE64 = "BASE64";

  public CloudHubPropertiesLoader(PropertiesRetriever propertyRetriever) {
    this.propertiesRetriever = propertyRetriever;
  }

  /**
   * Uses Guava's standard Base64 alphabet; invalid input throws IllegalArgumentException, which
   * none of the callers here catch.
   */
  public byte[] decodeBase64(final String textToDecode) {
    return BaseEncoding.base64().decode(textToDecode);
  }

  /**
   * The result is an unchecked cast of whatever Jackson parsed. Malformed JSON is logged and
   * yields an empty map, so retrieveSecrets then returns an empty result.
   */
  public Map<String,Map<String, String>> jsonStringToMap(final String jsonString) {
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.readValue(jsonString, Map.class);
    } catch (JsonProcessingException e) {
      LOGGER.error("Error converting json to map", e);
    }
    return Collections.emptyMap();
  }

  @Override
  public String rebuildDataGraph() {
    LOGGER.debug("About to rebuild Source");

    // A missing count key reads as 0, so an absent data graph fails here before the encoding or
    // content type is read.
    if (getNumberOfChunks(ChunkType.DATAGRAPH) < 1) {
      throw new IllegalStateException("DataGraph properties size not found in environment");
    }

    final String contentType = getDataGraphChunkContentType();
    final String chunkEncoding = getDataGraphChunkEncoding();
    final String encodedDataGraph = concatenateChunks(ChunkType.DATAGRAPH);
    final String dataGraph;

    // The comparisons are exact and case-sensitive. BASE64 with application/zip means decode,
    // unzip, then UTF-8. BASE64 alone means decode, then UTF-8. Zip without BASE64 throws.
    // Anything else returns the joined chunks unchanged, so an encoding of "base64" counts as not
    // encoded.
    if (isBase64(chunkEncoding)) {
      LOGGER.debug("Base64 encoding");
      final byte[] decodedBytes = decodeBase64(encodedDataGraph);
      if (isZipped(contentType)) {
        LOGGER.debug("ZIP content type");
        try {
          dataGraph = new String(unzip(decodedBytes), StandardCharsets.UTF_8);
        } catch (IOException e) {
          LOGGER.error("Error unzipping sources: {}", e.getMessage());
          // Only the message of the IOException is logged; the new exception carries no cause.
          throw new IllegalStateException("Error unzipping sources");
        }
      } else {
        // Decoded as UTF-8, the same as after unzipping.
        dataGraph = new String(decodedBytes, StandardCharsets.UTF_8);
      }
    } else {
      if (isZipped(contentType)) {
        LOGGER.error("Base64 encoding not found for zip");
        throw new IllegalStateException("Zip content type must be encoded");
      }
      dataGraph = encodedDataGraph;
    }

    return dataGraph;
  }

  @Override
  public Optional<byte[]> rebuildKeyStore() {
    return rebuildStore(ChunkType.KEYSTORE);
  }

  @Override
  public Optional<byte[]> rebuildTrustStore() {
    return rebuildStore(ChunkType.TRUSTSTORE);
  }

  @Override
  public Map<String, String> retrieveSecrets(final String sourceId) {
    LOGGER.debug("About to retrieve secrets");
    final Map<String, String> result = new HashMap<>();

    // Lookup keys in the credentials JSON have no hyphens, so an id like "ab-12-cd" is looked up
    // as "ab12cd".
    final String sourceIdWithoutHyphens = sourceId.replaceAll("-", "");
    Optional<String> sourceCredentialsProps =
        this.propertiesRetriever.getOptionalProperty(SOURCE_CREDENTIALS);
    // Without the credentials property, the empty mutable map is returned rather than null.
    if (sourceCredentialsProps.isPresent()) {
      String unzipCredentials = null;
      try {
        unzipCredentials =
            new String(unzip(decodeBase64(sourceCredentialsProps.get())), StandardCharsets.UTF_8);
      } catch (IOException e) {
        LOGGER.error("Error unzipping credentials: {}", e.getMessage());
        throw new IllegalStateException("Error unzipping sources");
      }
      Map<String, Map<String, String>> sourceCredentialsMap =
          jsonStringToMap(unzipCredentials);
      // An unknown source id also falls through to the empty map.
      if (sourceCredentialsMap.get(sourceIdWithoutHyphens) != null) {
        return sourceCredentialsMap.get(sourceIdWithoutHyphens);
      }
    }
    return result;
  }

  /**
   * Unzips a Zip file.
   *
   * @param zipFile Zip file to unzip in {@code byte} data.
   * @return Unzipped file in {@code byte} data.
   * @throws IOException If it is not possible to uncompress the file.
   */
  public byte[] unzip(final byte[] zipFile) throws IOException {
    // Appends the contents of every entry into one output, so two entries holding "a" and "b"
    // produce "ab". Input with no entries yields an empty array.
    try (final ByteArrayInputStream input = new ByteArrayInputStream(zipFile)) {
      try (final ZipInputStream zipInputStream = new ZipInputStream(input)) {
        final byte[] buffer = new byte[BUFFER_SIZE];

        try (final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
          while (zipInputStream.getNextEntry() != null) {
            // Closing this stream per entry flushes it into the byte array stream. That close also
            // closes the ByteArrayOutputStream, which has no effect, so later entries can still be
            // written to it.
            try (
                final BufferedOutputStream bos = new BufferedOutputStream(byteArrayOutputStream, buffer.length)
            ) {
              int len;

              // read returns -1 at the end of each entry, which ends this loop before the next
              // getNextEntry.
              while ((len = zipInputStream.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
              }
            }
          }
          return byteArrayOutputStream.toByteArray();
        }
      }
    }
  }

  @Override
  public String getEnvType() {
    // Returns null when the property is unset.
    return propertiesRetriever.getProperty(ENV_TYPE);
  }

  @Override
  public Optional<String> getKeyStorePassword() {
    // These store keys are literal strings, not constants from DataGraphProperties; an unset key
    // gives an empty Optional.
    return propertiesRetriever.getOptionalProperty("DATAGRAPH_KEYSTORE_PASSWORD");
  }

  @Override
  public Optional<String> getKeyStoreType() {
    return propertiesRetriever.getOptionalProperty("DATAGRAPH_KEYSTORE_TYPE");
  }

  @Override
  public String getMasterOrgId() {
    return propertiesRetriever.getProperty(MASTER_ORG_ID);
  }

  @Override
  public Optional<String> getTrustStorePassword() {
    return propertiesRetriever.getOptionalProperty("DATAGRAPH_TRUSTSTORE_PASSWORD");
  }

  @Override
  public Optional<String> getTrustStoreType() {
    return propertiesRetriever.getOptionalProperty("DATAGRAPH_TRUSTSTORE_TYPE");
  }

  /**
   * Returns a {@link String} with the concatenation of the chunks of the given type, in index order.
   *
   * @return {@link String} with the concatenation of the chunks.
   */
  private String concatenateChunks(final ChunkType type) {
    // Reads keys 0 to count-1 in order; for example DATAGRAPH_CHUNKS=3 joins DATAGRAPH_CHUNK_0, _1
    // and _2. Any missing index throws, and the message says DataGraph for every chunk type.
    StringBuilder result = new StringBuilder();

    final int chunks = getNumberOfChunks(type);

    for (int i = 0; i < chunks; i++) {
      String chunk = this.propertiesRetriever.getProperty(type.getItemKey(i));
      if (chunk == null) {
        throw new IllegalStateException(String.format("DataGraph chunk not found in position: %d", i));
      }
      result.append(chunk);
    }
    return result.toString();
  }

  /**
   * Rebuilds a {@link ChunkType#TRUSTSTORE} or {@link ChunkType#KEYSTORE}.
   * Both stores are Base64 encoded and zipped.
   *
   * @return The decoded and unzipped contents of the given {@code chunkType} or {@link Optional#empty()} if none found.
   */
  private Optional<byte[]> rebuildStore(final ChunkType type) {
    // Unlike the data graph, a missing count means no store rather than an error, and no encoding
    // or content-type property is consulted.
    if (getNumberOfChunks(type) < 1) {
      return Optional.empty();
    }

    // The same debug text is logged for both keystore and truststore.
    LOGGER.debug("About to rebuild truststore");
    final byte[] decodedBytes = decodeBase64(concatenateChunks(type));

    LOGGER.debug("ZIP content type");
    try {
      return Optional.of(unzip(decodedBytes));
    } catch (IOException e) {
      LOGGER.error("Error unzipping sources: {}", e.getMessage());
      throw new IllegalStateException("Error unzipping sources");
    }
  }

  /**
   * A null encoding compares false, so it takes the plain-text path.
   */
  private boolean isBase64(final String chunkEncoding) {
    return CHUNK_ENCODING_BASE64.equals(chunkEncoding);
  }

  private boolean isZipped(final String chunkContentType) {
    return CHUNK_CONTENT_TYPE_ZIP.equals(chunkContentType);
  }

  private String getDataGraphChunkContentType() {
    return this.propertiesRetriever.getProperty(DATAGRAPH_CHUNK_CONTENT_TYPE);
  }

  private String getDataGraphChunkEncoding() {
    return this.propertiesRetriever.getProperty(DATAGRAPH_CHUNK_ENCODING);
  }

  /**
   * A missing key reads as 0. Text that is not an integer, including " 3" with spaces, throws. A
   * negative count passes through and is treated like 0 by callers, since concatenateChunks then
   * loops zero times.
   */
  private int getNumberOfChunks(final ChunkType type) {
    String size = this.propertiesRetriever.getProperty(type.getSizeKey());
    int number = 0;

    if (size == null) {
      size = "0";
    }

    try {
      number = Integer.parseInt(size);
    } catch (NumberFormatException e) {
      LOGGER.error("Error transforming expected string size");
      throw new IllegalStateException("Size property not found as integer in environment");
    }
    return number;
  }
}
