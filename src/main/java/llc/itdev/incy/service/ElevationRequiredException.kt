package llc.itdev.incy.service

/** The tunnel needs administrator rights that this process does not have. */
class ElevationRequiredException : Exception("Administrator rights are required to start the tunnel")
