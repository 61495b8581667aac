// Plain stand-in for the Unity Ads SDK, which no registry here serves and which is not rebuilt (see README).
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
