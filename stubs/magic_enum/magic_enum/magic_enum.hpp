// Small stand-in for the magic_enum library, which is not served here. Written for this project
// from what the generated C++ calls: enum_name and enum_cast for enums whose values are 0..127.
// Names come from the compiler's __PRETTY_FUNCTION__ text for each value (GCC and Clang).
#ifndef MAGIC_ENUM_STANDIN_HPP
#define MAGIC_ENUM_STANDIN_HPP

#include <array>
#include <optional>
#include <string_view>
#include <utility>

namespace magic_enum {
namespace detail {

template <auto V>
constexpr std::string_view name() {
    std::string_view s = __PRETTY_FUNCTION__;
    s.remove_prefix(s.find("V = ") + 4);
    s = s.substr(0, s.find_first_of(";]"));
    // A value that names no enumerator is printed as a cast, e.g. "(Color)7".
    if (s.empty() || s[0] == '(') return {};
    return s.substr(s.rfind(':') + 1);
}

template <class E, int... I>
constexpr std::array<std::string_view, sizeof...(I)> names(std::integer_sequence<int, I...>) {
    return {name<static_cast<E>(I)>()...};
}

template <class E>
inline constexpr auto table = names<E>(std::make_integer_sequence<int, 128>());

}  // namespace detail

template <class E>
constexpr std::string_view enum_name(E value) {
    int i = static_cast<int>(value);
    return i >= 0 && i < 128 ? detail::table<E>[i] : std::string_view{};
}

template <class E>
constexpr std::optional<E> enum_cast(std::string_view name) {
    for (int i = 0; i < 128; i++)
        if (!detail::table<E>[i].empty() && detail::table<E>[i] == name) return static_cast<E>(i);
    return std::nullopt;
}

}  // namespace magic_enum

#endif
