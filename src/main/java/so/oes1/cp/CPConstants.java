package so.oes1.cp;

/**
 * Various protocol constants
 */
public interface CPConstants {

    /**
     * The magic word to identify TP protocol
     */
    public static final int TP_PROTOCOL_ID_MAGIC = 0x514D5454;

    /**
     * The magic word reply to identify TP protocol
     */
    public static final int TP_PROTOCOL_ID_MAGIC_REPLY = TP_PROTOCOL_ID_MAGIC+1;
}
