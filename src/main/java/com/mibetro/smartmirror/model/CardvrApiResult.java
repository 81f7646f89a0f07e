package com.mibetro.smartmirror.model;

/**
 * A mirror's reply to an upload segment: {"status":{"code":0}} when taken.
 */
public class CardvrApiResult {
    private Status status;

    public static class Status {
        private Integer code;

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
