package fr.norvodor.sdk.agrident;

public class Parameters {
    private byte mAddress;
    private byte mValue;

    //+------------+-----------------+----------------------------------------------------+
    //| Address    | Name            | Configuration value
    //+------------+-----------------+----------------------------------------------------+
    //|   50 (32h) | Output format   | 0: RS232 TTL
    //|            |                 | 1: RS485 HALF DUPLEX
    //|            |                 | 2: SNC EAS
    //|            |                 | 3: WIEGAND
    //|            |                 | 15: USB
    //+------------+-----------------+----------------------------------------------------+
    //|   51 (33h) | Tag type        | 1: ISO 11784/5
    //|            |                 | 2:  AGRIDENT ASCII code
    //|            |                 | 3: AGRIDENT coding
    //|            |                 | 4: ISO 24631-1
    //+------------+-----------------+----------------------------------------------------+
    //|   52 (34h) | Animal Flag     | 1: NO
    //|            |                 | 2: YES
    //+------------+-----------------+----------------------------------------------------+
    //|   53 (35h) | DelayTime       | Range :
    //|            |                 | from 0 to 9998
    //|            |                 | from 41h to 49h
    //+------------+-----------------+----------------------------------------------------+
    //|   55 (37h) | Hide 9s country | 1: NO
    //|            |                 | 2: YES
    //+------------+-----------------+----------------------------------------------------+
    //|            | Baudrate        | 0: 115200 bauds
    //|   56 (38h) |                 | 1: 57600 bauds
    //|            |                 | 2: 38400 bauds
    //|            |                 | 3: 19200 bauds
    //|            |                 | 4: 9600 bauds
    //+------------+-----------------+----------------------------------------------------+
    //|   57 (39h) | Timing          | 0: 106 us
    //|            |                 | 1: 53 us
    //+------------+-----------------+----------------------------------------------------+
    //|   59 (3Bh) | Collision       | 1: NO
    //|            |                 | 2: YES
    //+------------+-----------------+----------------------------------------------------+

    public static final byte OUTPUT_FORMAT = 0x32;
    public static final byte TAG_TYPE = 0x33;
    public static final byte DELAYTIME = 0x35;
    public static final byte BAUDRATE = 0x38;
    public static final byte TIMING = 0x39;


    public Parameters(byte address) {
        mAddress = address;
    }

    public Parameters(byte address, byte value) {
        mAddress = address;
        mValue = value;
    }

    public byte getAddress() {
        return mAddress;
    }

    public void setValue(byte newValue) {
        mValue = newValue;
    }

    public byte getValue() {
        return mValue;
    }
}
