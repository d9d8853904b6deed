#include "uavconfdetpojo/util/log.h"

#include <iostream>

static void print(char level, const std::string& tag, const std::string& msg) {
    std::cerr << level << '/' << tag << ": " << msg << std::endl;
}

void Log::d(const std::string& tag, const std::string& msg) { print('D', tag, msg); }

void Log::w(const std::string& tag, const std::string& msg) { print('W', tag, msg); }

void Log::e(const std::string& tag, const std::string& msg) { print('E', tag, msg); }
