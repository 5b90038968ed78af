/* Stand-in for the native codec library libmyffmpeg (decoder, YUV renderer, MP4 writer).
 * Its functions are written under the decoding issue. */
#include <jni.h>
