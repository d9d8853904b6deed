#ifndef UAVCONFDETPOJO_LOG_H
#define UAVCONFDETPOJO_LOG_H

#include <string>

// Stand-in for android.util.Log: writes "<level>/<tag>: <msg>" to stderr.
class Log {
public:
    static void d(const std::string& tag, const std::string& msg);
    static void w(const std::string& tag, const std::string& msg);
    static void e(const std::string& tag, const std::string& msg);
};

#endif
