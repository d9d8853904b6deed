#ifndef UAVCONFDETPOJO_ON_ERROR_LISTENER_H
#define UAVCONFDETPOJO_ON_ERROR_LISTENER_H

#include <exception>

// C++ counterpart of ru.ixsatia.uavconfdetector.OnErrorListener.
class OnErrorListener {
public:
    virtual ~OnErrorListener() = default;
    virtual void acceptError(const std::exception& e) = 0;
};

#endif
