// Stand-in for the WeChat open SDK's base request class.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
