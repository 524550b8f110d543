/*
 * A message, optionally with attachment data and a Goods item. Its identity is its id, and it
 * sorts by time.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Message implements Serializable,Comparable {
    public int id;
    public String content;
    public String title;
    public long time;
    public int accessoryType;
    public String accessoryContent;
    public String accessoryAccessory;
    public int payed;
    public Goods goods;
    public int readStatus;
    public int memberId;
    public int memberType;

    public Message(int id, String content, String title, long time, int accessoryType,
                   String accessoryContent, String accessoryAccessory, int payed, Goods goods,
                   int readStatus,int memberId,int memberType) {
        this.id = id;
        this.content = content;
        this.title = title;
        this.time = time;
        this.accessoryType = accessoryType;
        this.accessoryContent = accessoryContent;
        this.accessoryAccessory = accessoryAccessory;
        this.payed = payed;
        this.goods = goods;
        this.readStatus = readStatus;
        this.memberId=memberId;
        this.memberType=memberType;
    }

    /**
     * Only id is compared, so two messages with the same id are equal whatever their content or
     * read status.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        if (id != message.id) return false;

        return true;
    }

    /**
     * Uses the id alone, matching equals.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Sorts in ascending time order: a time of 5 against 9 gives -1. A non-Message argument throws
     * ClassCastException and null throws NullPointerException. Messages with the same time compare
     * as 0 even when their ids differ.
     */
    @Override
    public int compareTo(Object another) {
        long otherTime = ((Message)another).time;
        return this.time < otherTime ? -1 : (this.time == otherTime ? 0 : 1);
    }
}
