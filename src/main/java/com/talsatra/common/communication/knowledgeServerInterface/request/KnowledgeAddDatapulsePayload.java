/*
 * Request body for a datapulse entity that adds no fields of its own; it forwards its five
 * arguments to the parent, so size is 0 and the sharing values are null.
 */
package com.talsatra.common.communication.knowledgeServerInterface.request;

import com.talsatra.common.communication.ticketServerInterface.requests.entities.FieldValue;

import java.util.List;

public class KnowledgeAddDatapulsePayload extends KnowledgeAddEntityPayload {

    public KnowledgeAddDatapulsePayload(String thumbnail, Integer parentId, String description, String name,List<FieldValue> fields) {
        super(thumbnail, parentId, description, name,fields);
    }

    @Override
    public String toString() {
        return "KnowledgeAddDatapulsePayload{" +
                "} " + super.toString();
    }
}
