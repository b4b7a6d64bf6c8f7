/*
 * Value object pairing a topic and protocol (held as a Topicol) with a dimension description
 * string. The static factories differ only in which Protocol they pass. equals and hashCode use
 * both fields, so two instances built from equal arguments are interchangeable as map or set keys.
 * toString joins topic, protocol and description with colons.
 */
package com.duowan.sysop.hawk.metrics.client2;

/**
 * topic and protocol and dimension description
 * 
 * thread-safe.
 * 
 *
 */
public final class TopicProtocol {
    /**
     * unique key for topic
     */
    final Topicol topicol;

    /**
     * { "appName":"gateway", "isMix":true, "moduleName":"acsrv" }. name order
     * independent.
     */
    final String dimDescription;

    /**
     * @param topic topic must be unique for different dimension
     * @param proto
     * @param dimDescription
     */
    public TopicProtocol(String topic, Protocol proto, String dimDescription) {
        // The constructor does not check for null; callers rely on isValid() to reject incomplete
        // instances.
        this.topicol = new Topicol(topic, proto);
        this.dimDescription = dimDescription;
    }

    public Topicol getTopicol() {
        return topicol;
    }

    public String getTopic(){
        return topicol.getTopic();
    }

    public Protocol getProto() {
        return topicol.getProto();
    }

    public String getDimDescription() {
        return dimDescription;
    }
    
    boolean isValid() {
        // Valid only when topic, protocol and description are all non-null.
        if (topicol.getTopic() == null || topicol.getProto() == null || dimDescription == null) {
            return false;
        }

        return true;
    }
    
    public static TopicProtocol get(String topic, Protocol proto, String dimDescription) {
        return new TopicProtocol(topic, proto, dimDescription);
    }
    
    public static TopicProtocol yy(String topic, String dimDescription)  {
        return new TopicProtocol(topic, Protocol.YY, dimDescription);
    }
    
    public static TopicProtocol thrift(String topic, String dimDescription) {
        return new TopicProtocol(topic, Protocol.THRIFT, dimDescription);
    }
    
    public static TopicProtocol http(String topic, String dimDescription) {
        return new TopicProtocol(topic, Protocol.HTTP, dimDescription);
    }
    
    public static TopicProtocol unknown(String topic, String dimDescription) {
        return new TopicProtocol(topic, Protocol.UNKNOWN, dimDescription);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, with a null field hashing as 0, so equal objects
        // hash alike.
        result = prime * result + ((dimDescription == null) ? 0 : dimDescription.hashCode());
        result = prime * result + ((topicol == null) ? 0 : topicol.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match; since the class is final, this matches any other TopicProtocol.
        if (getClass() != obj.getClass())
            return false;
        TopicProtocol other = (TopicProtocol) obj;
        if (dimDescription == null) {
            if (other.dimDescription != null)
                return false;
        } else if (!dimDescription.equals(other.dimDescription))
            return false;
        if (topicol == null) {
            if (other.topicol != null)
                return false;
        } else if (!topicol.equals(other.topicol))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Needs a non-null protocol, because getProto().toString() is called directly.
        return String.format("%s:%s:%s", this.getTopic(), this.getProto().toString(), this.getDimDescription());
    }
    
    

}
