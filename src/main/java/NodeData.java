/**
 * Pairs a generated key with its original text, with backslashes already expanded. Neither field
 * changes after construction.
 */
public class NodeData {

    // Key name.
    private String m_Key = null;

    // Key value.
    private String m_Value = null;

    /**
     * Create a new <code>NodeData</code> object.
     *
     * @param key key name.
     * @param value key value.
     */
    public NodeData(String key, String value) {
	m_Key = key;
	m_Value = value;
    }

    /**
     * Returns the key name.
     *
     * @returns the key name.
     */
    public String getKey() {
	return m_Key;
    }

    /**
     * Returns the key value.
     *
     * @returns the key value.
     */
    public String getValue() {
	return m_Value;
    }
}
