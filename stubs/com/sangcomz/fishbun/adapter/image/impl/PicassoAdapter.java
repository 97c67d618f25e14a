// Stand-in for FishBun's Picasso image adapter (FishBun is served by no package registry here):
// the stand-in picker lists the photos by name and loads no thumbnails, so it has nothing to do.
package com.sangcomz.fishbun.adapter.image.impl;

public class PicassoAdapter {
}
