/*
 * Unchecked error whose message embeds the file name of the given media.
 */
package com.zenmebex.liveness.sdk.exceptions

import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia

class NoSuchMediaException(media: OzAbstractMedia) :
    RuntimeException("No such media ${media.mediaFile.name} in request's medias")
