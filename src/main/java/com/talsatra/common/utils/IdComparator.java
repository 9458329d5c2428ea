/*
 * Sorts the id equal to the ticket id first. All other pairs compare as equal, so a stable sort
 * keeps their original order.
 */
package com.talsatra.common.utils;

import java.util.Comparator;

public class IdComparator implements Comparator<Integer> {
    private int mTicketId;

    public IdComparator(int ticketId){
        mTicketId = ticketId;
    }

    @Override
    public int compare(Integer id1, Integer id2) {
        if (id1 == mTicketId){
            return -1;
        }else if (id2 == mTicketId){
           return 1;
        }else{
            return 0;
        }
    }
}
