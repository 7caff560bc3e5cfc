// Stand-in for the Alibaba NUI speech SDK's AsrResult (com.alibaba.idst.nui).
package com.alibaba.idst.nui;

public class AsrResult {
    public String asrResult;
    public String allResponse;

    public AsrResult(String asrResult, String allResponse) {
        this.asrResult = asrResult;
        this.allResponse = allResponse;
    }
}
