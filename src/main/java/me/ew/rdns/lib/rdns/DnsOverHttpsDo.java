package me.ew.rdns.lib.rdns;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * the json answer of dns over https
 */
public class DnsOverHttpsDo {

    @SerializedName("Answer")
    private List<Answer> answers;

    public List<Answer> getAnswers() {
        return answers;
    }

    public static class Answer {

        /** 1 is A, 5 is CNAME */
        private int type;
        private String data;

        public int getType() {
            return type;
        }

        public String getData() {
            return data;
        }
    }
}
