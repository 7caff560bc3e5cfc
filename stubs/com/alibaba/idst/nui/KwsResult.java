// Stand-in for the Alibaba NUI speech SDK's KwsResult (com.alibaba.idst.nui); the stand-in spots
// no keywords, so it never hands one out.
package com.alibaba.idst.nui;

public class KwsResult {
}
