package com.garletia.apiquery.adapter.internal.loader;

import java.util.Arrays;
import java.util.List;

/**
 * Keys read from the environment. Chunked values are split across numbered keys and joined back in
 * index order.
 */
public class DataGraphProperties {
  public static final String DATAGRAPH_CHUNK_ENCODING = "DATAGRAPH_CONTENT_ENCODING";
  public static final String DATAGRAPH_CHUNK_CONTENT_TYPE = "DATAGRAPH_CONTENT_TYPE";
  public static final String PROPERTIES_SIGNATURE = "DATAGRAPH_PROPERTIES_SIGNATURE";
  public static final String SOURCE_CREDENTIALS = "DATAGRAPH_SOURCE_CREDENTIALS";
  public static final String MASTER_ORG_ID = "DATAGRAPH_MASTER_ORG_ID";
  public static final String ENV_TYPE = "DATAGRAPH_ENV_TYPE";

  /** Mandatory properties to find when the Engine fetches the configuration. */
  public static final List<String> REQUIRED_PROPERTIES = Arrays.asList(
      // At least one chunk must be present
      ChunkType.DATAGRAPH.sizeKey,
      ChunkType.DATAGRAPH.getItemKey(0),

      // Security must always be present
      PROPERTIES_SIGNATURE,

      MASTER_ORG_ID,

      // Environment type is mandatory
      ENV_TYPE
  );

  /**
   * Each type pairs a key holding the chunk count with an item prefix. Item keys append the
   * zero-based index, e.g. index 2 gives DATAGRAPH_TRUSTSTORE_CHUNK_2.
   */
  public enum ChunkType {
    DATAGRAPH("DATAGRAPH_CHUNKS", "DATAGRAPH_CHUNK_"),
    TRUSTSTORE("DATAGRAPH_TRUSTSTORE_CHUNKS", "DATAGRAPH_TRUSTSTORE_CHUNK_"),
    KEYSTORE("DATAGRAPH_KEYSTORE_CHUNKS", "DATAGRAPH_KEYSTORE_CHUNK_");

    /** Size of the given chunks. Will be something like <code>DATAGRAPH_CHUNKS</code> */
    private final String sizeKey;

    /** Key for each of the chunks. Will be something like <code>DATAGRAPH_CHUNK_0</code> up to <code>n</code>. */
    private final String itemKey;

    ChunkType(
        final String sizeKey,
        final String itemKey
    ) {
      this.sizeKey = sizeKey;
      this.itemKey = itemKey;
    }

    /**
     * Get the item key for a given position.
     *
     * @param index Item position: 0 to n.
     * @return Item key to get the specific chunk.
     */
    public String getItemKey(int index) {
      // Plain concatenation with no padding: index 10 gives DATAGRAPH_CHUNK_10, not
      // DATAGRAPH_CHUNK_010.
      return itemKey + index;
    }

    /**
     * Get the size key depending on the chunk type.
     * <code>DATAGRAPH_CHUNKS</code>, <code>DATAGRAPH_TRUSTSTORE_CHUNKS</code> or <code>DATAGRAPH_KEYSTORE_CHUNKS</code>
     * @return Key holding the number of chunks.
     */
    public String getSizeKey() {
      return sizeKey;
    }
  }
}
