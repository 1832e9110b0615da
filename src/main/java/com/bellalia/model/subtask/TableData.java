package com.bellalia.model.subtask;

import java.util.ArrayList;
import java.util.List;

/**
 * A table custom field's data: {"head": [{Head}...], "body": [[{Body}...] one list a row]}.
 */
public class TableData {

    private List<Head> head;
    private List<List<Body>> body;

    public List<Head> getHead() {
        if (head == null) {
            head = new ArrayList<>();
        }
        return head;
    }

    public List<List<Body>> getBody() {
        if (body == null) {
            body = new ArrayList<>();
        }
        return body;
    }

    public void addHead(Head head) {
        getHead().add(head);
    }

    public void addBody(List<Body> row) {
        getBody().add(row);
    }
}
