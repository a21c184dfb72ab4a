package dk.dravavia.teststation.test;

/**
 * The server's answer to a setup request; only the client id is checked.
 */
public class SetupResponse {

    public final String clientId;

    public SetupResponse(Builder builder) {
        this.clientId = builder.clientId;
    }

    /**
     * Holds the payload fields by their index; unset fields stay zero or null.
     */
    public static class Builder {
        public short shortAt1;
        public String clientId;
        public int intAt3;
        public String stringAt4;
        public String stringAt5;
        public String stringAt6;
        public String stringAt7;
        public String stringAt8;
        public String stringAt9;
        public int intAt10;
        public int intAt11;
        public int intAt12;
        public int intAt13;
        public int intAt14;
        public int intAt15;
        public int intAt16;
        public int intAt17;
        public String stringAt18;
        public String stringAt19;
        public String stringAt20;
        public String stringAt21;
    }
}
