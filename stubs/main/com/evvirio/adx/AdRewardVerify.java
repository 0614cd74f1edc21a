// Stand-in for the ad SDK's com.evvirio.adx.AdRewardVerify (the SDK can't be had here): a reward's verification.
package com.evvirio.adx;

public class AdRewardVerify {
}
