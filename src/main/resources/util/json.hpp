// nlohmann::json (Debian's nlohmann-json3-dev) with the conversions the generated classes need, in
// Gson's shapes: enums by name, enum-keyed maps as objects keyed by name, empty optionals and null
// shared pointers as null.
#ifndef UAVCONFDETPOJO_JSON_HPP
#define UAVCONFDETPOJO_JSON_HPP

#include <magic_enum/magic_enum.hpp>
#include <map>
#include <memory>
#include <nlohmann/json.hpp>
#include <optional>
#include <set>
#include <string>
#include <vector>

namespace nlohmann {

template <typename E>
struct adl_serializer<E, std::enable_if_t<std::is_enum_v<E>>> {
    template <class J> static void to_json(J& j, E e) { j = std::string(magic_enum::enum_name(e)); }
    template <class J> static void from_json(const J& j, E& e) {
        e = magic_enum::enum_cast<E>(j.template get<std::string>()).value();
    }
};

// Gson reads an unknown enum name (or null) in a list as null, which the Java code then filters out
// (SerialInterfaceAdapter, CONFIG ranges); a C++ enum has no null, so such entries are left out here.
template <typename E>
struct adl_serializer<std::vector<E>, std::enable_if_t<std::is_enum_v<E>>> {
    template <class J> static void to_json(J& j, const std::vector<E>& v) {
        j = J::array();
        for (E e : v) j.push_back(std::string(magic_enum::enum_name(e)));
    }
    template <class J> static void from_json(const J& j, std::vector<E>& v) {
        v.clear();
        for (auto& e : j)
            if (auto x = magic_enum::enum_cast<E>(e.is_string() ? e.template get<std::string>() : "")) v.push_back(*x);
    }
};

template <typename E, typename V>
struct adl_serializer<std::map<E, V>, std::enable_if_t<std::is_enum_v<E>>> {
    template <class J> static void to_json(J& j, const std::map<E, V>& m) {
        j = J::object();
        for (auto& [k, v] : m) j[std::string(magic_enum::enum_name(k))] = v;
    }
    template <class J> static void from_json(const J& j, std::map<E, V>& m) {
        m.clear();
        for (auto& [k, v] : j.items()) m[magic_enum::enum_cast<E>(k).value()] = v.template get<V>();
    }
};

template <typename T>
struct adl_serializer<std::optional<T>> {
    template <class J> static void to_json(J& j, const std::optional<T>& o) {
        if (o) j = *o; else j = nullptr;
    }
    template <class J> static void from_json(const J& j, std::optional<T>& o) {
        if (j.is_null()) o.reset(); else o = j.template get<T>();
    }
};

// Free templates, so that the generated non-template overloads (shared_ptr<Msg>, enum wrappers)
// are preferred over them.
template <typename T>
void to_json(json& j, const std::shared_ptr<T>& p) {
    if (p) j = *p; else j = nullptr;
}

template <typename T>
void from_json(const json& j, std::shared_ptr<T>& p) {
    p = j.is_null() ? nullptr : std::make_shared<T>(j.template get<T>());
}

// The JSON with nulls, empty strings, empty arrays and empty objects left out (Gson leaves out null
// fields, C++ has no null string or vector) and every float rounded to float precision, so that a
// Java text and its C++ round trip compare equal.
inline json clear_null(const json& j) {
    if (j.is_number_float()) return static_cast<double>(static_cast<float>(j.get<double>()));
    if (!j.is_structured()) return j;
    json r = j.is_object() ? json::object() : json::array();
    for (auto& [k, v] : j.items()) {
        json c = clear_null(v);
        if (c.is_null() || (c.is_string() && c.get_ref<const std::string&>().empty()) || (c.is_structured() && c.empty())) continue;
        if (j.is_object()) r[k] = c; else r.push_back(c);
    }
    return r;
}

}  // namespace nlohmann

#endif
